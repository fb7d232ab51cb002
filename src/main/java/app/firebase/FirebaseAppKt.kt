/*
 * Exposes the default FirebaseApp instance as an extension property on Firebase.
 */
package app.firebase

val Firebase.app: FirebaseApp
    get() = FirebaseApp.getInstance()
