/*
 * Supplies the java.util.Random that storage.get() returns on each access.
 */
package random

import java.util.Random

class DefaultRandom : RandomSource() {
    private val storage = RandomStorage()
    override val random: Random
        get() = storage.get()
}
