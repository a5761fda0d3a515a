/*
 * Hides the soft keyboard for the view that currently has focus in an activity's window. Any
 * exception raised along the way is reported through FirebaseErrorEventLog and not rethrown.
 */
package com.lorderia.passportscanner.helpers

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

class KeyboardHelper {
    fun hide(activity: Activity) {
        try {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // With no window, no focused view or no window token there is nothing to hide, so the
            // call is skipped.
            if (activity.window != null && activity.window.currentFocus != null && activity.window.currentFocus!!.windowToken != null) {
                imm.hideSoftInputFromWindow(activity.window.currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        } catch (e: Exception) {
            FirebaseErrorEventLog.saveEventLog(e)
        }
    }
}
