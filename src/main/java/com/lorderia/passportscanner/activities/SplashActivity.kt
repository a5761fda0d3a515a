package com.lorderia.passportscanner.activities

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.activities.passportMovements.MovementsActivity
import com.lorderia.passportscanner.activities.passportScanner.MainActivity
import com.lorderia.passportscanner.data.entities.User
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.lorderia.passportscanner.helpers.SharedPrefHelper
import com.lorderia.passportscanner.utils.Constants
import com.lorderia.passportscanner.utils.PassportApp
import com.ralnevio.documentreader.api.DocumentReader
import com.ralnevio.documentreader.api.completions.IDocumentReaderInitCompletion
import com.ralnevio.documentreader.api.completions.IDocumentReaderPrepareCompletion
import com.ralnevio.documentreader.api.errors.DocumentReaderException
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference

/**
 * This activity prepares the document reader. When finished, it determines whether there is
 * a logged user. If there is, it redirects to the appropriate activity, otherwise
 * redirects to the sign in screen (or the language selection on first run).
 */
class SplashActivity : BaseActivity(), IDocumentReaderPrepareCompletion, IDocumentReaderInitCompletion {
    private var loggedUser : User? = null
    /**
     * Ensures runAutoUpdate is started once; a later checkForUpdates call navigates instead.
     */
    private var updateDone : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        LanguageHelper().initLanguage(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        /***
         * If document reader is ready, we can work with the reader.
         * Otherwise we need to load the licence from raw resources to bytes array
         */
        if (DocumentReader.Instance().documentReaderIsReady) {
            // Only on this path is the logged user read inside checkForUpdates.
            checkForUpdates()
        } else {
            // Reads the licence bytes off the main thread; onPostExecute then starts
            // prepareDatabase, which leads to onPrepareCompleted, initializeReader,
            // onInitCompleted and navigation.
            SplashActivity.SetupLicenseAsync(this).execute()
        }
    }

    //region Navigation
    //navigate user to the proper activity
    private fun navigateFromSplash() {
        // 0 means the flag was never set, so a language must be chosen before login.
        if (SharedPrefHelper.getSharedInt(this, Constants.USER_CHOOSE_LANGUAGE) == 0) {
            startActivity(Intent(this, LanguageSelectionActivity::class.java))
            finish()
            return
        }

        var targetClass: Class<*> = LoginActivity::class.java

        // With no stored user, the login screen stays the target.
        if (loggedUser != null) {
            targetClass = if (loggedUser!!.type == Constants.USER_TYPE_AGENT) MainActivity::class.java else MovementsActivity::class.java
        }
        startActivity(Intent(this, targetClass))
        finish()
    }
    //endregion

    //log prepare progress
    override fun onPrepareProgressChanged(progress: Int) {
        Log.v("Progress", progress.toString())
    }

    /***
     * After database prepare , we can initialize the document reader
     */
    override fun onPrepareCompleted(prepareSuccess: Boolean, error: DocumentReaderException?) {
        // Runs whether or not preparation succeeded; the licence is the one stored in PassportApp
        // by SetupLicenseAsync.
        DocumentReader.Instance().initializeReader(this, PassportApp.license, this)
    }

    /**
     * Updates document reader to the newest available data once, then navigates
     */
    private fun checkForUpdates(){
        val usersRepository = UsersRepository()
        this.loggedUser = usersRepository.getLoggedUser()

        if(!this.updateDone) {
            this.updateDone = true
            // This activity receives the completion callbacks, which continue the chain to
            // navigation.
            DocumentReader.Instance().runAutoUpdate(this, "Full", this)
        }
        else {
            navigateFromSplash()
        }
    }


    /**
     * After document reader init finished , we navigate to the proper activity
     */
    override fun onInitCompleted(initSuccess: Boolean, error: DocumentReaderException?) {
        // Navigates whatever initSuccess is, so the app proceeds even when the reader failed to
        // initialize.
        navigateFromSplash()
    }

    /**
     * Used for setup licence data in background
     */
    class SetupLicenseAsync(context: SplashActivity) : AsyncTask<Void, Void, Boolean>() {
        private val activityReference : WeakReference<SplashActivity> = WeakReference(context)

        override fun onPreExecute() {
            super.onPreExecute()
            val activity : SplashActivity? = activityReference.get()

            if ((activity == null || activity.isFinishing)) return;
            activity.findViewById<TextView>(R.id.tv_loading_status).setText(R.string.first_time_database)
        }

        override fun doInBackground(vararg voids: Void?): Boolean? {
            val result = booleanArrayOf(false)

            val activity : SplashActivity? = activityReference.get()
            if ((activity == null || activity.isFinishing)) return null

            try {
                // Read here because checkForUpdates, which otherwise loads the user, is not called
                // on this path.
                activity?.loggedUser = UsersRepository().getLoggedUser()

                val inputStream: InputStream = activity!!.resources.openRawResource(R.raw.regula)
                val data = ByteArray(inputStream.available())
                inputStream.read(data)
                PassportApp.license = data
                inputStream.close()
                // Set only after the licence is stored; an IOException leaves false and the
                // database is not prepared.
                result[0] = true
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return result[0]
        }
        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            val activity : SplashActivity? = activityReference.get()
            if ((activity == null || activity.isFinishing)){
                return
            }

            if (result!!) {
                // Uses the same "Full" database id as runAutoUpdate in checkForUpdates.
                DocumentReader.Instance().prepareDatabase(activity, "Full", activity)
            }
        }

    }

}
