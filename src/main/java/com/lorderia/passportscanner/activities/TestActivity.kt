/*
 * Opens a plain layout and immediately checks a fixed passport number against the server for the
 * logged user in a background AsyncTask. It then shows toasts on failure and closes itself. The
 * activity extends AppCompatActivity directly, so BaseActivity's locale setup is not applied. The
 * task keeps the activity in a WeakReference and does nothing after the request once the activity
 * is gone or finishing.
 */
package com.lorderia.passportscanner.activities

import android.os.AsyncTask
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.data.viewModels.ServiceResult
import com.lorderia.passportscanner.helpers.DialogsHelper
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.helpers.GsonHelper
import com.lorderia.passportscanner.helpers.WebServiceHelper
import com.lorderia.passportscanner.utils.Constants
import com.lorderia.passportscanner.webServices.requests.CheckPassportRequest
import java.lang.ref.WeakReference

class TestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        // The passport number is a hard-coded literal. The check runs on every onCreate, so it
        // also runs again after the activity is recreated, for example on rotation.
        CheckPassportStatusAsync(this, "A123456").execute()
    }

    class CheckPassportStatusAsync (context: TestActivity, private val mPassportNumber : String) : AsyncTask<Void, Void, ServiceResult>() {
        private val activityReference : WeakReference<TestActivity> = WeakReference(context)

        /**
         * Returns null when the activity is gone or when any exception is thrown; onPostExecute
         * treats a null result as failure.
         */
        override fun doInBackground(vararg ids: Void?): ServiceResult? {
            try {
                val activity = activityReference.get()
                if (activity == null || activity.isFinishing)
                    return null

                val usersRepository = UsersRepository()
                // The logged user's access token and the constructor's passport number go into the
                // POST request below. A missing user or token throws at the !! checks and ends in
                // the catch.
                val loggedUser = usersRepository.getLoggedUser()

                /***
                 * Check if passport number is already recognized and valid.
                 */
                return WebServiceHelper().doPost(
                    CheckPassportRequest.newInstance(
                        Constants.HttpMethods.Post,
                        loggedUser!!.accessToken!!,
                        mPassportNumber,
                        loggedUser.accessToken!!), false, activity, "All")

            } catch (ex : Exception){
                FirebaseErrorEventLog.saveEventLog(ex)
            }
            return null

        }

        override fun onProgressUpdate(vararg values: Void?) {
            super.onProgressUpdate(*values)
        }

        override fun onPostExecute(serviceResult: ServiceResult?) {
            super.onPostExecute(serviceResult)
            val activity = activityReference.get()
            if ((activity == null || activity.isFinishing))
                return

            // Only code 200 counts as success, and its body is parsed as a JSON boolean; any other
            // code shows the server message followed by a generic failure toast, and no result
            // shows the failure toast alone.
            if (serviceResult?.code == 200) {
                val isValid =GsonHelper.gson.fromJson(serviceResult.result, Boolean::class.java)
            } else {
                serviceResult?.let { DialogsHelper.showToast(activity, it.result ) }
                DialogsHelper.showToast(activity, activity.getString(R.string.check_passport_failed) )

            }

            // Reached for every result when the activity is still alive, success or failure alike,
            // so the screen always closes after one check.
            activity.finish()
        }
    }

}
