/*
 * createDefault returns a new ThreadLocalRandomSource on each call; instance is one shared
 * provider.
 */
package platform

import random.Random2
import random.jvm.ThreadLocalRandomSource

class RandomProviders {
    fun createDefault(): Random2 = ThreadLocalRandomSource()

    companion object {
        val instance = RandomProviders()
    }
}
