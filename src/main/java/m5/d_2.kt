package m5

/**
 * Supplies the version held in [c_2.f].
 */
object d_2 {
    /**
     * Packs to 67606; out-of-range parts would make construction throw.
     */
    @JvmStatic
    fun a(): c_2 = c_2(1, 8, 22)
}
