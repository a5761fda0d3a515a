package com.lorderia.passportscanner.helpers

import com.google.firebase.messaging.FirebaseMessaging

/**
 * The signed-in user's messaging topic. Failures are logged, never thrown, so sign-in and log-out
 * go on without Firebase.
 */
object FirebaseSubscribeHelper {
    fun SubScribeToUser(id: String?) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(id!!)
        } catch (e: Exception) {
            FirebaseErrorEventLog.saveEventLog(e)
        }
    }

    fun UnsubscribeToUser(id: String?) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(id!!)
        } catch (e: Exception) {
            FirebaseErrorEventLog.saveEventLog(e)
        }
    }
}
