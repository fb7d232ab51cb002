/*
 * Stand-in for the Firebase Analytics Kotlin extension: the analytics instance of the default Firebase app.
 */
package com.google.firebase.analytics

import app.firebase.Firebase
import app.firebase.app

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(Firebase.app.applicationContext)
