/*
 * Maps each Random2 primitive to one call on random. nextBits(8) keeps the top 8 bits, 0..255; for
 * 0 the shift of 32 wraps to 0, and the mask -0 shr 31 = 0 clears the result.
 */
package random

import java.util.Random

/** A Random2 that draws every value from [random]. */
abstract class RandomSource : Random2() {
    abstract val random: Random

    // The upper bitCount bits of one draw; no bits at all for bitCount 0.
    override fun nextBits(bitCount: Int): Int = (random.nextInt() ushr (32 - bitCount)) and (-bitCount shr 31)

    override fun nextRawInt(): Int = random.nextInt()

    override fun nextIntBound(until: Int): Int = random.nextInt(until)
}
