/*
 * An integer random API whose range method is built on top of bit and raw-int draws. The Default
 * companion is itself a Random2 that forwards every call, nextIntRange included, to an
 * implementation from RandomProviders.instance.createDefault(). When serialized, it writes a
 * SerializedDefault token that resolves back to Default.
 */
package random

import java.io.Serializable
import platform.RandomProviders

abstract class Random2 {
    abstract fun nextBits(bitCount: Int): Int
    abstract fun nextRawInt(): Int
    abstract fun nextIntBound(until: Int): Int

    companion object Default : Random2(), Serializable {
        private val defaultImpl: Random2 = RandomProviders.instance.createDefault()

        override fun nextBits(bitCount: Int): Int = defaultImpl.nextBits(bitCount)

        override fun nextRawInt(): Int = defaultImpl.nextRawInt()

        override fun nextIntBound(until: Int): Int = defaultImpl.nextIntBound(until)

        override fun nextIntRange(from: Int, until: Int): Int =
            defaultImpl.nextIntRange(from, until)

        private fun writeReplace(): Any = SerializedDefault.instance

        private class SerializedDefault private constructor() : Serializable {
            private fun readResolve(): Any = Random2.Default

            companion object {
                val instance = SerializedDefault()
            }
        }
    }

    open fun nextIntRange(from: Int, until: Int): Int {
        RandomChecks.checkRange(from, until)
        val range = until - from

        // A positive range, or Int.MIN_VALUE when until - from is exactly 2^31, is sampled
        // directly. For range 1,000,000,000, a draw of left = 2,100,000,000 makes left - right +
        // 999,999,999 overflow, so the draw is taken again, which removes modulo bias.
        if (range > 0 || range == Int.MIN_VALUE) {
            return if (range and -range == range) {
                nextBits(RandomChecks.log2(range)) + from
            } else {
                var left: Int
                var right: Int
                do {
                    left = nextRawInt() ushr 1
                    right = left % range
                } while (left - right + (range - 1) < 0)
                right + from
            }
        }
        // Reached when until - from overflows Int, as with -2,000,000,000 to 2,000,000,000; raw
        // ints are drawn until one lands in range.
        while (true) {
            val next = nextRawInt()
            if (from <= next && next < until) {
                return next
            }
        }
    }
}
