/*
 * Collects a user name and password, validates them in a LoginViewModel and runs the login request
 * in a background AsyncTask while a progress dialog is shown. The task stores the returned login
 * and subscribes to per-user messaging. Back on the main thread it either shows a snackbar for a
 * service or credential failure, or opens MainActivity or MovementsActivity depending on the user
 * type. The task holds the activity only through a WeakReference and skips its UI steps once the
 * activity is gone or finishing.
 */
package com.lorderia.passportscanner.activities

import android.app.ProgressDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.activities.passportMovements.MovementsActivity
import com.lorderia.passportscanner.activities.passportScanner.MainActivity
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.data.viewModels.LoginViewModel
import com.lorderia.passportscanner.helpers.DialogsHelper
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.helpers.FirebaseSubscribeHelper
import com.lorderia.passportscanner.helpers.KeyboardHelper
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.lorderia.passportscanner.helpers.WebServiceHelper
import com.lorderia.passportscanner.utils.Constants
import com.lorderia.passportscanner.webServices.requests.LoginRequest
import com.lorderia.passportscanner.webServices.responses.LoginResponse
import kotlinx.android.synthetic.main.activity_login.*
import java.lang.ref.WeakReference

/**
 * Activity that represents the login dialogue for type 1 and type 2 users
 */
class LoginActivity : BaseActivity() , View.OnClickListener {

    /**
     * Filled from the text fields by bindViewModel on each click and then handed to the task.
     */
    private var mModel: LoginViewModel = LoginViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        LanguageHelper().initLanguage(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        setTitle(R.string.login)

        btnLogin.setOnClickListener(this)

        mModel = LoginViewModel()
    }

    //region Bind  With Model
    //bind data for model
    private fun bindViewModel() {
        mModel.userName = etUserName.text.toString()
        mModel.password = etPassword.text.toString()
    }

    //validate data before send to server
    private fun validateViewModel(): Boolean {
        // On failure the validator's own message is shown in a snackbar on vCont, and no request
        // is sent.
        val validationResult = mModel.validate()

        if (!validationResult.isSuccess) {
            DialogsHelper.showSnackBar(vCont, validationResult.message)
            return false
        }

        return true
    }
    //endregion

    //region OnClick
    //handle btn clicks
    override fun onClick(view: View?) {

        when (view?.id) {
            R.id.btnLogin -> {
                //bind data for model
                bindViewModel()

                //validate data before send to server
                if (validateViewModel()) {
                    // A new task is created for every attempt, because an AsyncTask instance can
                    // only be executed once.
                    LoginAsync(this).execute(mModel)
                }

            }
        }
    }
    //endregion

    //region Internet Connection
    @Suppress("DEPRECATION")
    //doing the login process in background
    private class LoginAsync constructor(activity: LoginActivity) : AsyncTask<LoginViewModel, Int, LoginResponse>() {

        private var mModel: LoginViewModel? = null

        /**
         * Assigned only in onPreExecute, when the activity is still alive; onPostExecute cancels
         * it after its own activity check.
         */
        internal lateinit var mDialog: ProgressDialog

        /**
         * The weak reference lets the activity be collected if it is destroyed while the request
         * is running.
         */
        private val activityReference: WeakReference<LoginActivity> = WeakReference(activity)

        override fun onPreExecute() {
            super.onPreExecute()

            val activity = activityReference.get()
            if (activity == null || activity.isFinishing)
                return

            mDialog = DialogsHelper.getProgressDialog(activity, activity.getString(R.string.please_wait))
            KeyboardHelper().hide(activity)
            mDialog.show()
        }

        override fun doInBackground(vararg params: LoginViewModel): LoginResponse {
            try {
                val activity = activityReference.get()

                // Returning an empty LoginResponse keeps the result non-null; onPostExecute then
                // exits on the same activity test.
                if (activity == null || activity.isFinishing)
                    return LoginResponse()

                mModel = params[0]

                //do request to server
                val loginRequest = LoginRequest()
                loginRequest.model = params[0]

                // A failed service call is not thrown but turned into an empty LoginResponse, so
                // onPostExecute decides by the response flags.
                val serviceResult = WebServiceHelper().doLogin(loginRequest, activity)

                //parse response
                val loginResponse = if (serviceResult.isSuccess) LoginResponse(serviceResult.result) else LoginResponse()
                // Only a successful login is saved and subscribed. Saving uses the submitted model
                // together with the server response and runs on this background thread.
                if (loginResponse.isSuccess) {
                    //save login info
                    UsersRepository().saveLoginInfo(mModel!!, loginResponse)
                    val user = loginResponse.user
                    // Subscribes messaging to the returned user's id.
                    FirebaseSubscribeHelper.SubScribeToUser(user.id)

                }
                return loginResponse


            } catch (ex: Exception) {
                // The exception is logged, and execution falls through to an empty LoginResponse.
                FirebaseErrorEventLog.saveEventLog(ex)
            }
            return LoginResponse()
        }

        override fun onPostExecute(loginResponse: LoginResponse) {
            val activity = activityReference.get()
            if (activity == null || activity.isFinishing)
                return

            mDialog.cancel()

            // Network failure is checked first, so a service error is reported separately from
            // rejected credentials.
            if (!loginResponse.isNetworkSuccess) {
                DialogsHelper.showSnackBar(activity.vCont, R.string.service_error)
                return
            }

            // Login failed
            if (!loginResponse.isSuccess) {
                DialogsHelper.showSnackBar(activity.vCont, R.string.login_fail)
                return
            }

            // Login successfully, type 2 users go to the scanner
            val targetClass = if (loginResponse.user.type == Constants.USER_TYPE_AGENT) MainActivity::class.java else MovementsActivity::class.java
            // finish() removes the login screen, so Back from the target screen does not return
            // here.
            activity.startActivity(Intent(activity, targetClass))
            activity.finish()
        }

    }
    //endregion
}
