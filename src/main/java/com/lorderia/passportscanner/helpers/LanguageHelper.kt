/*
 * Keeps the app's language choice between English and Arabic. changeLanguage stores a language
 * code picked by index. initLanguage later reads that code back, makes it the default locale,
 * updates the activity's resource configuration and sets the window's layout direction.
 * getCurrentLanguageIndex turns the stored code back into an index for selection lists. A stored
 * choice only takes effect once initLanguage runs on an activity.
 */
package com.lorderia.passportscanner.helpers

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.view.View
import java.util.Locale

class LanguageHelper {

    private fun getCurrentLanguage(context: Activity): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.baseContext.resources.configuration.locales[0].language
        } else context.baseContext.resources.configuration.locale.language
    }

    fun getCurrentLanguageIndex(context: Context): Int {
        val language = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getString(LANGUAGE_SHARED_KEY, LANGUAGE_ENGLISH)
        // Any stored value other than en, in any letter case, gives the Arabic index 1. A missing
        // entry defaults to en and gives 0.
        return if (language!!.equals(LANGUAGE_ENGLISH, ignoreCase = true)) ENGLISH_LANGUAGE_INDEX else ARABIC_LANGUAGE_INDEX
    }

    /**
     * Applies the saved language to the activity's resources and sets the layout direction
     *
     * @param context activity
     */
    fun initLanguage(context: Activity) {
        val language = SharedPrefHelper.getSharedString(context, "language")
        // If no language string comes back, the !! throws a NullPointerException here, before any
        // locale or configuration is changed.
        val locale = Locale(language!!)
        Locale.setDefault(locale)
        val res = context.resources
        val config = Configuration(res.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        context.createConfigurationContext(config)
        res.updateConfiguration(config, res.displayMetrics)
        // Only a locale whose language is ar gets right-to-left. Every other language forces
        // left-to-right, which undoes an earlier right-to-left setting.
        forceRTLIfSupported(context, locale.language.equals(LANGUAGE_ARABIC, ignoreCase = true))
    }

    /**
     * saves the selected language in shared preferences
     *
     * @param context             activity
     * @param newLanguagePosition index into the LANGUAGES array
     */
    fun changeLanguage(context: Activity, newLanguagePosition: Int) {
        // A position other than 0 or 1 throws ArrayIndexOutOfBoundsException. Nothing changes on
        // screen until initLanguage is called.
        SharedPrefHelper.setSharedString(context, "language", LANGUAGES[newLanguagePosition])
    }

    fun getCurrentLocale(context: Activity): Locale {
        return context.baseContext.resources.configuration.locale
    }

    private fun forceRTLIfSupported(context: Activity, layoutDirRTL: Boolean) {
        if (layoutDirRTL) {
            context.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL)
        }
        if (!layoutDirRTL) {
            context.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
        }
    }

    companion object {
        private val TAG = "LOCALE"
        private val LANGUAGE_SHARED_KEY = "language"
        val LANGUAGE_ENGLISH = "en"
        val LANGUAGE_ENGLISH_NAME = "English"
        val LANGUAGE_ARABIC = "ar"
        val LANGUAGE_ARABIC_NAME = "العربية"
        val ENGLISH_LANGUAGE = "en"
        val ARABIC_LANGUAGE_INDEX = 1
        val ENGLISH_LANGUAGE_INDEX = 0
        private val LANGUAGES = arrayOf(LANGUAGE_ENGLISH, LANGUAGE_ARABIC)
    }
}
