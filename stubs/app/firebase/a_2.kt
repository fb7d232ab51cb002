/*
 * Stand-in for the Firebase entry object that the Firebase Kotlin extensions (FirebaseAppKt's app, e4.a_2's
 * analytics) extend.
 */
package app.firebase

object a_2
