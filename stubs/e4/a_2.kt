/*
 * Stand-in for the Firebase Analytics Kotlin extensions: the analytics instance of the default Firebase app.
 */
package e4

import app.firebase.app
import com.google.firebase.analytics.FirebaseAnalytics

object a_2 {
    @JvmStatic
    fun b(firebase: app.firebase.a_2): FirebaseAnalytics = FirebaseAnalytics.getInstance(firebase.app.applicationContext)
}
