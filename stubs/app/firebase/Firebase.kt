/*
 * Stand-in for the Firebase entry object that the Firebase Kotlin extensions (FirebaseAppKt's app, Firebase
 * Analytics' analytics) extend.
 */
package app.firebase

object Firebase
