/*
 * Stand-in for FirebaseApp (com.google.firebase:firebase-common), which is not served here: the process's default
 * app, made by initializeApp, which FirebaseInitProvider calls as the process starts.
 */
package app.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var defaultApp: FirebaseApp? = null

        @JvmStatic
        fun getInstance(): FirebaseApp =
            defaultApp ?: throw IllegalStateException("The default FirebaseApp is not initialized in this process")

        /**
         * Always makes the app, where the real Firebase returns null without resource options.
         */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp =
            defaultApp ?: FirebaseApp(context.applicationContext).also { defaultApp = it }
    }
}
