package com.lorderia.passportscanner.helpers

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorderia.passportscanner.utils.Constants

object BroadcastHelper {
    /**
     * Sends the message body on inside the given intent as a local broadcast.
     */
    fun sendInform(context: Context, body: String, intent: Intent) {
        intent.action = Constants.ACTION_NAME
        intent.putExtra("body", body)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
