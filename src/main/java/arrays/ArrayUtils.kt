/*
 * Shared empty arrays plus binary searches over the sorted prefix of an int or long array. Each
 * search returns the match index or the bitwise complement of the insertion point, so a negative
 * result always means absent.
 */
package arrays

object ArrayUtils {
    @JvmField
    val EMPTY_INT_ARRAY: IntArray = intArrayOf()
    @JvmField
    val EMPTY_OBJECT_ARRAY: Array<Any?> = arrayOf()

    // Двоичный поиск среди первых size элементов; если значения нет — ~(точка вставки)
    @JvmStatic
    fun binarySearchInt(size: Int, value: Int, array: IntArray): Int {
        var l = 0
        var r = size - 1
        while (l <= r) {
            // Unsigned shift halves the sum correctly even if l + r overflows Int.
            val mid = (l + r).ushr(1)
            val v = array[mid]
            if (v < value)
                l = mid + 1
            else if (v > value)
                r = mid - 1
            else
                return mid
        }
        // Example: searching 4 in [1, 3, 5] ends with l = 2 and returns -3; size 0 returns -1.
        return l.inv()
    }

    @JvmStatic
    fun binarySearchLong(array: LongArray, size: Int, value: Long): Int {
        var l = 0
        var r = size - 1
        while (l <= r) {
            val mid = (l + r).ushr(1)
            val v = array[mid]
            if (v < value)
                l = mid + 1
            else if (v > value)
                r = mid - 1
            else
                return mid
        }
        return l.inv()
    }
}
