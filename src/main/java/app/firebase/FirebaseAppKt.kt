package app.firebase

import app.firebase.FirebaseApp
import app.firebase.a_2

/**
 * The receiver is unused. This always returns FirebaseApp.getInstance().
 */
val a_2.app: FirebaseApp
    get() = FirebaseApp.getInstance()
