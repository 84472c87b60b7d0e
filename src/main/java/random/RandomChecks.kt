/*
 * checkRange throws IllegalArgumentException when until is not above from, e.g. [5, 5); log2(8) is
 * 31 minus 28 leading zeros, so 3.
 */
package random

object RandomChecks {
    fun checkRange(from: Int, until: Int) {
        require(until > from) { "Random range is empty: [$from, $until)." }
    }

    // value is a power of two (Int.MIN_VALUE standing for 2^31).
    fun log2(value: Int): Int = 31 - Integer.numberOfLeadingZeros(value)
}
