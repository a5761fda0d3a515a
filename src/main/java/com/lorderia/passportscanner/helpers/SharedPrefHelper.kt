/*
 * Typed get and set wrappers over the app's preferences file. Writes use apply, so the in-memory
 * value changes at once and the disk write follows later.
 */
package com.lorderia.passportscanner.helpers

import android.content.Context
import android.content.SharedPreferences

/**
 * One preferences file, named after the package, which LanguageHelper also reads directly.
 */
object SharedPrefHelper {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    /**
     * An absent key reads as an empty string here, as false for booleans and as 0 for ints.
     */
    fun getSharedString(context: Context, key: String): String? = prefs(context).getString(key, "")

    fun setSharedString(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()

    fun getSharedBoolean(context: Context, key: String): Boolean = prefs(context).getBoolean(key, false)

    fun setSharedBoolean(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()

    fun getSharedInt(context: Context, key: String): Int = prefs(context).getInt(key, 0)

    fun setSharedInt(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()
}
