/*
 * Checks that NATURAL_ORDER and REVERSE_ORDER sort comparables each way, and that reversing either
 * one returns the same instance as the other.
 */
package comparators

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class OrderComparatorTest {
    @Test
    fun sortsNaturalOrReverseAndReversedSwaps() {
        // The unchecked cast lets plain strings be sorted by comparators typed on
        // Comparable<Any?>.
        @Suppress("UNCHECKED_CAST")
        val words = listOf("b", "c", "a") as List<Comparable<Any?>>
        assertEquals(listOf("a", "b", "c"), words.sortedWith(OrderComparator.NATURAL_ORDER))
        assertEquals(listOf("c", "b", "a"), words.sortedWith(OrderComparator.REVERSE_ORDER))
        assertSame(OrderComparator.REVERSE_ORDER, OrderComparator.NATURAL_ORDER.reversed())
        assertSame(OrderComparator.NATURAL_ORDER, OrderComparator.REVERSE_ORDER.reversed())
    }
}
