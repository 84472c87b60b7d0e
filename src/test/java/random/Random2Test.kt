/*
 * Checks nextIntRange(from, until) on the three sources. Every value must fall in [from, until),
 * and an empty range must throw IllegalArgumentException. With a Random whose every draw is all
 * ones, a power-of-two span must yield from plus the span minus one.
 */
package random

import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import random.jvm.ThreadLocalRandomSource

class Random2Test {
    private val sources = listOf(Random2.Default, DefaultRandom(), ThreadLocalRandomSource())

    @Test
    fun valuesStayInsideRangeAndEmptyRangeIsRejected() {
        for (source in sources) {
            repeat(200) {
                assertTrue(source.nextIntRange(10, 17) in 10 until 17)
                // Wider than Int's half: the draw-until-inside path.
                assertTrue(source.nextIntRange(-2_000_000_000, 2_000_000_000) in -2_000_000_000 until 2_000_000_000)
            }
            // A range whose from equals its until counts as empty, not only one whose from lies
            // above its until.
            assertThrows(IllegalArgumentException::class.java) { source.nextIntRange(5, 5) }
        }
        val error = assertThrows(IllegalArgumentException::class.java) { DefaultRandom().nextIntRange(9, 3) }
        assertEquals("Random range is empty: [9, 3).", error.message)
    }

    @Test
    fun powerOfTwoRangeTakesTheTopBitsOfOneDraw() {
        // Every draw is all ones, so a range of 2^n gives from + 2^n - 1.
        val allOnes = object : RandomSource() {
            override val random = object : Random() {
                override fun next(bits: Int): Int = -1 ushr (32 - bits)
            }
        }
        // Span 8 is 2^3, so next(3) gives 7 and 10 + 7 = 17; a span of 1 can only give 5.
        assertEquals(17, allOnes.nextIntRange(10, 18))
        assertEquals(5, allOnes.nextIntRange(5, 6))
        // A span of 2^31, which overflows Int.
        assertEquals(Int.MAX_VALUE - 1, allOnes.nextIntRange(-1, Int.MAX_VALUE))
    }
}
