/*
 * Binds three switches to boolean preferences through the PREFERENCES map. setupDialog shows each
 * stored value and registers the sheet as listener, and every toggle writes straight back under
 * that switch's key. There is no save step; cancel only closes the sheet.
 */
package com.lorderia.passportscanner.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.lorderia.passportscanner.helpers.SharedPrefHelper
import com.lorderia.passportscanner.utils.Constants
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The group scanner's settings: scan the personal image, and which images a group upload sends.
 */
class SettingsSheet : BottomSheetDialogFragment(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {
    companion object {
        fun newInstance(): SettingsSheet {
            val args = Bundle()
            val fragment = SettingsSheet()
            fragment.setArguments(args)
            return fragment
        }

        /**
         * Maps switch view id to preference key. Both the binding loop and onCheckedChanged go
         * through this map, so a new switch needs only an entry here and a view in the layout.
         */
        private val PREFERENCES = mapOf(
            R.id.sc_scan_personal_image to Constants.SCAN_PERSONAL_IMAGE,
            R.id.sc_upload_passport_image to Constants.UPLOAD_PASSPORT_IMAGE,
            R.id.sc_upload_portrait_image to Constants.UPLOAD_PASSPORT_PORTRAIT
        )
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        LanguageHelper().initLanguage(activity!!)

        val contentView = View.inflate(context, R.layout.fragment_settings, null)
        dialog.setContentView(contentView)

        contentView.findViewById<Button>(R.id.btn_cancel).setOnClickListener(this)
        for ((id, key) in PREFERENCES) {
            val switch = contentView.findViewById<SwitchCompat>(id)
            // An unsaved key reads as false, so on a fresh install every switch starts off. The
            // state is set before the listener is attached, so loading does not write it back.
            switch.isChecked = SharedPrefHelper.getSharedBoolean(activity!!, key)
            switch.setOnCheckedChangeListener(this)
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.btn_cancel) dismiss()
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // A toggle that arrives while the fragment is detached is dropped.
        if (activity != null) {
            SharedPrefHelper.setSharedBoolean(activity!!, PREFERENCES.getValue(buttonView.id), isChecked)
        }
    }
}
