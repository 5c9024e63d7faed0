// Replacement for Firebase's Kotlin entry point (Firebase is not served here): the receiver of
// Firebase.remoteConfig.
package com.google.firebase.ktx

object Firebase
