/*
 * Shows the languages from Constants.APP_LANGUAGES in a two-column grid and, when one is tapped,
 * applies it, records that a choice was made and moves on to LoginActivity. The adapter reports
 * taps back through this activity's IClickListener methods.
 */
package com.lorderia.passportscanner.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.adapters.LanguagesAdapter
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.lorderia.passportscanner.helpers.SharedPrefHelper
import com.lorderia.passportscanner.interfaces.IClickListener
import com.lorderia.passportscanner.utils.Constants
import kotlinx.android.synthetic.main.activity_language_selection.*

/**
 * This activity allows the user to select desired language to app
 */

class LanguageSelectionActivity : BaseActivity(), IClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_selection)
        if (supportActionBar != null) supportActionBar!!.title =getString(R.string.select_your_language)

        rvLanguages.layoutManager = GridLayoutManager(this, 2)

        rvLanguages.setHasFixedSize(true)
        // The activity is passed both as context and as click listener, so a tapped position is an
        // index into Constants.APP_LANGUAGES.
        rvLanguages.adapter = LanguagesAdapter(Constants.APP_LANGUAGES,this,this)
    }

    // Any exception from changing the language, saving the flag or starting LoginActivity is
    // logged, and the user stays on this screen to pick again.
    private fun setLanguage(languageIndex: Int) {
        try {
            LanguageHelper().changeLanguage(this, languageIndex)
            // A non-zero value makes SplashActivity skip this screen on later launches, because it
            // only opens it when the stored value is 0.
            SharedPrefHelper.setSharedInt(this, Constants.USER_CHOOSE_LANGUAGE, 1)
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        } catch (ex: Exception) {
            FirebaseErrorEventLog.saveEventLog(ex)
        }

    }

    override fun itemClicked(position: Int, view: View) {
        setLanguage(position)
    }

    // No-op, since this screen only uses the position-only callback.
    override fun itemClicked(position: Int, view: View,passportNumber: String,id: String) {

    }



}
