/*
 * Shows a bottom sheet with a cancel button and a switch backed by the MOVEMENTS_WORK_ONLINE flag
 * in shared preferences. setupDialog inflates the layout, wires the click and check listeners,
 * loads the stored switch state and hooks a callback into the sheet's BottomSheetBehavior.
 * Flipping the switch saves the value at once, and either cancelling or swiping the sheet away
 * dismisses it.
 */
package com.lorderia.passportscanner.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.lorderia.passportscanner.helpers.SharedPrefHelper
import com.lorderia.passportscanner.utils.Constants
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class MovementsSettingsSheet : BottomSheetDialogFragment(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {
    companion object {
        /**
         * The arguments Bundle is empty and only gives the fragment a non-null arguments object.
         */
        fun newInstance(): MovementsSettingsSheet {
            val args = Bundle()
            val fragment = MovementsSettingsSheet()
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val languageHelper = LanguageHelper()
        // The language setup runs before the layout is inflated.
        languageHelper.initLanguage(activity!!)

        val contentView = View.inflate(context, R.layout.fragment_movements_settings, null)
        dialog.setContentView(contentView)
        // The inflated view's parent is the sheet container inside a CoordinatorLayout. The cast
        // throws ClassCastException if the sheet is hosted any other way.
        val params: CoordinatorLayout.LayoutParams =
            (contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior

        contentView.findViewById<Button>(R.id.btn_cancel).setOnClickListener(this)
        contentView.findViewById<SwitchCompat>(R.id.sc_work_online)
            .setOnCheckedChangeListener(this)

        // The check listener is already attached, so loading a stored true here fires
        // onCheckedChanged, which writes the same value back.
        contentView.findViewById<SwitchCompat>(R.id.sc_work_online).isChecked =
            SharedPrefHelper.getSharedBoolean(activity!!, Constants.MOVEMENTS_WORK_ONLINE)

        // The is check already rules out null. Any other kind of behavior leaves swipe-to-dismiss
        // unwired.
        if (behavior != null && behavior is BottomSheetBehavior<*>) {

            behavior.setBottomSheetCallback(mBottomSheetBehaviorCallback);

        }
    }

    // Dismisses the sheet once it has been swiped away
    private val mBottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    // Any exception from dismiss is logged through FirebaseErrorEventLog instead
                    // of escaping the callback.
                    BottomSheetBehavior.STATE_HIDDEN -> try {
                        dismiss()
                    } catch (e: Exception) {
                        FirebaseErrorEventLog.saveEventLog(e)
                    }

                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        }

    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.btn_cancel -> dismiss()
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // activity is null once the fragment is detached, and in that case the change is not
        // saved.
        if (activity != null) {
            SharedPrefHelper.setSharedBoolean(
                activity!!,
                Constants.MOVEMENTS_WORK_ONLINE,
                isChecked
            )
        }
    }

}
