/*
 * Sets up process-wide state for the app. attachBaseContext runs first and creates the locale
 * manager, so onConfigurationChanged can read it with !!. onCreate then makes the Realm
 * configuration the default. The companion holds shared state: the license bytes, which stay null
 * until loadLicense is called, the locale manager and the last document reader results.
 */
package com.lorderia.passportscanner.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import androidx.multidex.MultiDexApplication
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.helpers.LocaleManager
import com.ralnevio.documentreader.api.results.DocumentReaderResults
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.ByteArrayOutputStream
import java.io.IOException

class PassportApp:MultiDexApplication() {
    companion object  {
       val DEBUG: Boolean = true
        var license: ByteArray? = null
        var localeManager: LocaleManager? = null
        var results: DocumentReaderResults? = null
        /**
         * Copies the raw license resource one byte at a time until read returns -1. If reading
         * fails partway, the bytes read so far are still stored as the license.
         */
        fun loadLicense(activity: Activity) {
            try {
                val ins = activity.resources.openRawResource(R.raw.regula)
                val outputStream = ByteArrayOutputStream()
                try {
                    var data = ins.read()
                    while (data != -1) {
                        outputStream.write(data)
                        data = ins.read()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                license = outputStream.toByteArray()
                ins.close()
                outputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
    private val TAG: String = "App"
    /**
     * With this configuration, any schema change deletes the stored Realm data and does not
     * migrate it.
     */
    override fun onCreate() {
        super.onCreate()
        //Realm Initialization.

        Realm.init(this)
        // Create Realm Configuration.
        val config: RealmConfiguration = RealmConfiguration.Builder()
            .deleteRealmIfMigrationNeeded()
            .build()

        // Get/Create Realm Instance.
        Realm.getInstance(config)

        // Set Default Realm Configuration.
        Realm.setDefaultConfiguration(config)
    }
    /**
     * Wraps the base context in the chosen locale before the superclass stores it, so resources
     * resolve in that language.
     */
    override fun attachBaseContext(base: Context) {
        localeManager = LocaleManager(base)
        super.attachBaseContext(localeManager!!.setLocale(base))
        Log.d(TAG, "attachBaseContext")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the saved locale, because a system configuration change would otherwise
        // replace it.
        localeManager!!.setLocale(this)
        Log.d(TAG, "onConfigurationChanged: " + newConfig.locale.language)
    }

}
