package com.lorderia.passportscanner.helpers

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.lorderia.passportscanner.utils.Constants

object FirebaseErrorEventLog {
    /**
     * Logs the error and hands it to the crash log; never throws, since every catch calls it.
     */
    fun saveEventLog(e: Exception) {
        try {
            Log.e(Constants.APP_TAG, e.message, e)
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (ex: Exception) {
            // Without a FirebaseApp the crash log is not available; the error is already logged.
            Log.w(Constants.APP_TAG, "Crash log unavailable: " + ex.message)
        }
    }
}
