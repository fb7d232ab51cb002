package m5

/**
 * Supplies the version held in [KotlinVersion.CURRENT].
 */
object KotlinVersionCurrentValue {
    /**
     * Packs to 67606; out-of-range parts would make construction throw.
     */
    @JvmStatic
    fun get(): KotlinVersion = KotlinVersion(1, 8, 22)
}
