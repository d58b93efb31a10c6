/*
 * Checks ArrayUtils' binary searches. They look only at the first given number of elements and
 * return either the index of a hit or the bitwise inverse of the insertion point.
 */
package arrays

import org.junit.Assert.assertEquals
import org.junit.Test

class ArrayUtilsTest {
    @Test
    fun binarySearchFindsValueOrInsertionPointWithinSize() {
        val ints = intArrayOf(1, 3, 5, 7, 9)
        assertEquals(2, ArrayUtils.binarySearchInt(4, 5, ints))
        assertEquals(2.inv(), ArrayUtils.binarySearchInt(4, 4, ints))
        // Only 1, 3, 5 and 7 are searched, so 9 gives the inverse of insertion point 4 even though
        // it is in the array.
        assertEquals(4.inv(), ArrayUtils.binarySearchInt(4, 9, ints))
        val longs = longArrayOf(10, 20, 30)
        assertEquals(2, ArrayUtils.binarySearchLong(longs, 3, 30))
        assertEquals(0.inv(), ArrayUtils.binarySearchLong(longs, 3, 5))
    }
}
