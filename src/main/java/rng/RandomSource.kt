/*
 * Subclasses decide how createRandom builds the java.util.Random that callers use.
 */
package rng

import java.util.Random

/**
 * A source of random numbers: each implementation says which [Random] to use.
 */
abstract class RandomSource {
    abstract fun createRandom(): Random
}
