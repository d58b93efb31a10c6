/*
 * Compares Comparable values in natural order when mode is 0 and in reverse for any other mode;
 * reversed() swaps between the two shared instances.
 */
package comparators

// mode 0 — естественный порядок, иначе обратный
class OrderComparator(@JvmField val mode: Int) : Comparator<Comparable<Any?>> {

    companion object {
        @JvmField
        val NATURAL_ORDER = OrderComparator(0)
        @JvmField
        val REVERSE_ORDER = OrderComparator(1)
    }

    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>) =
            when (mode) {
                0 -> a.compareTo(b)
                else -> b.compareTo(a)
            }

    override fun reversed() =
            when (mode) {
                0 -> REVERSE_ORDER
                else -> NATURAL_ORDER
            }
}
