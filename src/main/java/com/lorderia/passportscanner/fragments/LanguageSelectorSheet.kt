/*
 * Shows the app languages in a two-column grid inside a bottom sheet, scrolled to the index given
 * at creation. A tap saves the language through LanguageHelper, closes the sheet, then calls
 * languageChanged on the host activity.
 */
package com.lorderia.passportscanner.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.adapters.LanguagesAdapter
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.lorderia.passportscanner.interfaces.IClickListener
import com.lorderia.passportscanner.interfaces.ILanguageChangeListener
import com.lorderia.passportscanner.utils.Constants
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Lists the app languages; a tap saves the choice, closes the sheet and tells the hosting
 * activity through ILanguageChangeListener.
 */
class LanguageSelectorSheet : BottomSheetDialogFragment(), IClickListener {
    companion object {
        /**
         * The index goes into the arguments bundle, which the framework keeps when it recreates
         * the fragment. setupDialog reads it back with arguments!!, so the sheet must be made here
         * and not with its bare constructor.
         */
        fun newInstance(currentLanguageIndex: Int): LanguageSelectorSheet {
            val args = Bundle()
            args.putInt(Constants.LANGUAGE_INDEX_KEY, currentLanguageIndex)
            val fragment = LanguageSelectorSheet()
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        // Runs before the layout is inflated, so whatever language it applies is in place when the
        // sheet's views are created.
        LanguageHelper().initLanguage(activity!!)

        val contentView = View.inflate(context, R.layout.fragment_language_selector, null)
        dialog.setContentView(contentView)

        val rvLanguages = contentView.findViewById<RecyclerView>(R.id.rv_languages)
        rvLanguages.layoutManager = GridLayoutManager(context, 2)
        rvLanguages.adapter = LanguagesAdapter(Constants.APP_LANGUAGES, activity!!, this)
        rvLanguages.scrollToPosition(arguments!!.getInt(Constants.LANGUAGE_INDEX_KEY))
    }

    override fun itemClicked(position: Int, view: View) {
        try {
            val activity = activity!!
            LanguageHelper().changeLanguage(activity, position)
            dismiss()
            (activity as ILanguageChangeListener).languageChanged()
        } catch (e: Exception) {
            FirebaseErrorEventLog.saveEventLog(e)
        }
    }

    override fun itemClicked(position: Int, view: View, passportNumber: String, id: String) {
    }
}
