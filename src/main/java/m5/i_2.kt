package m5

/**
 * The type with only one value: the [i_2] object.
 */
object i_2 {
    /**
     * Prints the same text as the standard kotlin.Unit.
     */
    override fun toString() : String = "kotlin.Unit"
}
