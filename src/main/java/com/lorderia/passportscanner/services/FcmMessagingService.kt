package com.lorderia.passportscanner.services

import android.content.Intent
import android.util.Log
import com.lorderia.passportscanner.helpers.BroadcastHelper
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FcmMessagingService : FirebaseMessagingService() {
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {

            // Check if message contains a data payload.
            if (remoteMessage.data["body"] != null) {
                Log.d("DataMessage", "Message Data Body: ${remoteMessage.data["body"]}")
                val intent = Intent()
                BroadcastHelper.sendInform(this, remoteMessage.data["body"].toString(), intent)
            }
        } catch (ex: Exception) {
            FirebaseErrorEventLog.saveEventLog(ex)
        }
    }
}
