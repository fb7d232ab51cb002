/*
 * Stand-in for the Firebase Analytics Kotlin extensions' parameters builder: it fills the Bundle of an event.
 */
package e4

import android.os.Bundle

class b_2 {
    private val bundle = Bundle()

    fun c(key: String, value: String) = bundle.putString(key, value)

    fun b(key: String, value: Double) = bundle.putDouble(key, value)

    fun d(key: String, value: Array<Bundle>) = bundle.putParcelableArray(key, value)

    fun a(): Bundle = bundle
}
