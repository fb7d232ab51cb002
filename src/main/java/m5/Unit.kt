package m5

/**
 * The type with only one value: the [Unit] object.
 */
object Unit {
    /**
     * Prints the same text as the standard kotlin.Unit.
     */
    override fun toString() : String = "kotlin.Unit"
}
