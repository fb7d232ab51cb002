/*
 * An immutable version value whose three components are packed into one Int at construction.
 * Comparison, equality and hashing all use that packed number, while toString uses the separate
 * components. Construction throws IllegalArgumentException when any component lies outside 0..255.
 * CURRENT is filled once from KotlinVersionCurrentValue when the companion is initialized.
 */
package m5

/**
 * Describes a version in the form of three components, each a number between 0 and 255.
 * Instances are comparable and printed as the three components joined by dots.
 */
class KotlinVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
) : Comparable<KotlinVersion> {
    // We pack the three components in a single integer to simplify operations such as
    // comparisons, hashing, etc.
    val version: Int = versionOf(major, minor, patch)

    /**
     * Each component gets its own byte: major in bits 16 to 23, minor in bits 8 to 15, patch in
     * bits 0 to 7. Ordering by the packed Int therefore matches ordering by major, then minor,
     * then patch.
     */
    fun versionOf(major: Int, minor: Int, patch: Int): Int {
        // Limiting each part to 8 bits keeps packed fields from overlapping.
        require(major in 0..255 && minor in 0..255 && patch in 0..255) {
            "Version components are out of range: $major.$minor.$patch"
        }

        // For 1.8.22: 65536 + 2048 + 22 = 67606.
        return (major shl 16) + (minor shl 8) + patch
    }

    companion object {
        @JvmField
        val CURRENT: KotlinVersion = KotlinVersionCurrentValue.get()
    }

    override fun compareTo(other: KotlinVersion): Int {
        // Packed values lie in 0..16777215, so subtraction cannot overflow.
        return this.version - other.version
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        val otherVersion = other as? KotlinVersion ?: return false
        // Equal exactly when all three components match.
        return this.version == otherVersion.version
    }

    override fun hashCode(): Int {
        return this.version
    }

    override fun toString(): String {
        return "$major.$minor.$patch"
    }
}
