/*
 * Supplies the calling thread's ThreadLocalRandom whenever RandomSource asks for a Random.
 */
package random

import rng.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/** [ThreadLocalRandom] wrapper */
class ThreadLocalRandomSource : RandomSource() {
    override fun createRandom(): Random = ThreadLocalRandom.current()
}
