/*
 * Stores a chosen language code in the default shared preferences and builds a Context whose
 * resources use that language. setLocale reapplies the saved code, and setNewLocale saves a new
 * code first. Both also set the JVM default Locale. Callers must use the returned Context, because
 * on one branch only that new context carries the change.
 */
package com.lorderia.passportscanner.helpers

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.preference.PreferenceManager
import java.util.Locale

class LocaleManager(context: Context) {

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Falls back to en both when the key is absent and when the stored value is null.
     */
    fun getLanguage(): String = prefs.getString(LANGUAGE_KEY, LANGUAGE_ENGLISH) ?: LANGUAGE_ENGLISH

    fun setLocale(c: Context) : Context = updateResources(c, getLanguage())

    fun setNewLocale(c: Context, language: String) : Context {
        persistLanguage(language)
        return updateResources(c, language)
    }

    private fun persistLanguage(language: String) {
        // commit writes synchronously, so the new value is saved before updateResources runs.
        prefs.edit().putString(LANGUAGE_KEY, language).commit()
    }

    private fun updateResources(context: Context, language: String) : Context {
        val locale = Locale(language)
        Locale.setDefault(locale)

        val res: Resources? = context.resources
        val config = Configuration(res?.configuration)

        var newContext = context
        // On this branch the passed context is left unchanged and a newly configured one is
        // returned. Otherwise the shared Resources are updated in place and the same context is
        // returned.
        if (Utility.isAtLeastVersion(17)) {
            config.setLocale(locale)
            newContext = context.createConfigurationContext(config)
        } else {
            config.locale = locale
            res?.updateConfiguration(config, res?.displayMetrics)
        }

        return newContext
    }

    companion object {

        val LANGUAGE_ENGLISH = "en"
        val LANGUAGE_UKRAINIAN = "uk"

        //Keys for preferences
        private val LANGUAGE_KEY = "language_key"

        fun getLocale(res: Resources) : Locale {
            val config = res.configuration
            return if (Utility.isAtLeastVersion(24)) {
                config.locales[0]
            } else config.locale
        }
    }
}
