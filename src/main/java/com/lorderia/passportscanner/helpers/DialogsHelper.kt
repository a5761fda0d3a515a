/*
 * Small builders for a snackbar, a toast, a progress dialog and a one-button alert. The snackbar
 * and toast show at once with the long duration, while both dialogs are returned unshown.
 */
package com.lorderia.passportscanner.helpers

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar

object DialogsHelper {
    fun showSnackBar(view: View, messageResId: Int) {
        Snackbar.make(view, messageResId, Snackbar.LENGTH_LONG).show()
    }

    /**
     * The caller shows and cancels it.
     */
    @Suppress("DEPRECATION")
    fun getProgressDialog(activity: Activity, message: String): ProgressDialog {
        val dialog = ProgressDialog(activity)
        dialog.setMessage(message)
        // Not cancelable, so neither the back key nor a touch outside closes it.
        dialog.setCancelable(false)
        return dialog
    }

    fun showToast(context: Context, message: CharSequence) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * The caller shows it; its one button closes it.
     */
    fun getAlert(activity: Activity, title: String, message: String, buttonText: String): AlertDialog =
        AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(buttonText) { dialog, _ -> dialog.dismiss() }.create()
}
