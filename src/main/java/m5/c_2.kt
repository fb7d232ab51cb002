package m5

/**
 * Describes a version in the form of three components, each a number between 0 and 255.
 * Instances are comparable and printed as the three components joined by dots.
 */
class c_2(
    val a: Int,
    val b: Int,
    val c: Int,
) : Comparable<c_2> {
    // We pack the three components in a single integer to simplify operations such as
    // comparisons, hashing, etc.
    val d: Int = c(a, b, c)

    fun c(major: Int, minor: Int, patch: Int): Int {
        // Limiting each part to 8 bits keeps packed fields from overlapping.
        require(major in 0..255 && minor in 0..255 && patch in 0..255) {
            "Version components are out of range: $major.$minor.$patch"
        }

        // For 1.8.22: 65536 + 2048 + 22 = 67606.
        return (major shl 16) + (minor shl 8) + patch
    }

    companion object {
        @JvmField
        val f: c_2 = d_2.a()
    }

    override fun compareTo(other: c_2): Int {
        // Packed values lie in 0..16777215, so subtraction cannot overflow.
        return this.d - other.d
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        val otherVersion = other as? c_2 ?: return false
        // Equal exactly when all three components match.
        return this.d == otherVersion.d
    }

    override fun hashCode(): Int {
        return this.d
    }

    override fun toString(): String {
        return "$a.$b.$c"
    }
}
