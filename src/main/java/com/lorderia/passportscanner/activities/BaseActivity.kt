package com.lorderia.passportscanner.activities

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.lorderia.passportscanner.utils.PassportApp

/**
 * Sets the locale/language before the activity is created
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Throws if the locale manager is null.
     */
    override fun attachBaseContext(base: Context) {
        //set selected locale
        super.attachBaseContext(PassportApp.localeManager!!.setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        //set selected locale after activity created
        LanguageHelper().initLanguage(this)
        // Runs before super.onCreate so the language applies before any subclass inflates its
        // layout.
        super.onCreate(savedInstanceState)
    }
}
