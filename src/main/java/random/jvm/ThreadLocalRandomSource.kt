/*
 * Backs RandomSource with the calling thread's ThreadLocalRandom, fetched on every call, so each
 * thread uses its own generator.
 */
package random.jvm

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import random.RandomSource

class ThreadLocalRandomSource : RandomSource() {
    override fun nextIntRange(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    override val random: Random
        get() = ThreadLocalRandom.current()
}
