/*
 * Lets a different user log in with a user name and password and, if the login is accepted,
 * uploads the stored movements under that login. A click on btnLogin copies the two fields into
 * mModel, validates them and shows any error in a snackbar, then starts LoginAsync with mModel.
 * LoginAsync posts the login in the background and saves the login info only for an accepted user.
 * Its onPostExecute shows a snackbar for a service error or a rejected login, and otherwise starts
 * UploadMovementsAsync. UploadMovementsAsync posts the movements with the newly saved user, clears
 * them on code 200, and finishes the activity with RESULT_OK, or shows a failure toast. Each task
 * has its own progress dialog and holds the activity and the fragment only through weak
 * references.
 */
package com.lorderia.passportscanner.fragments

import android.app.Activity
import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.data.repositories.MovementsRepository
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.data.viewModels.LoginViewModel
import com.lorderia.passportscanner.data.viewModels.MovementViewModel
import com.lorderia.passportscanner.data.viewModels.ServiceResult
import com.lorderia.passportscanner.helpers.DialogsHelper
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.helpers.KeyboardHelper
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.lorderia.passportscanner.helpers.WebServiceHelper
import com.lorderia.passportscanner.webServices.requests.LoginRequest
import com.lorderia.passportscanner.webServices.requests.UploadMovementsRequest
import com.lorderia.passportscanner.webServices.responses.LoginResponse
import java.lang.ref.WeakReference

class MovementsUploadOtherUserFragment : Fragment(), View.OnClickListener {

    /**
     * Shared model: each click overwrites it from the edit texts, then LoginAsync receives it and
     * saveLoginInfo stores it.
     */
    var mModel: LoginViewModel = LoginViewModel ()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        LanguageHelper().initLanguage(activity!!)
        val view = inflater.inflate(R.layout.fragment_movements_upload_other_userk, container, false)
        val btnLogin = view.findViewById<Button>(R.id.btnLogin)
        btnLogin.setOnClickListener(this)
        return view
    }

    /**
     * When validation fails, the result's message is shown in a snackbar anchored on vCont and the
     * login does not start.
     */
    private fun validateViewModel(): Boolean {

        val result = mModel.validate()
        if (!result.isSuccess) {
            DialogsHelper.showSnackBar(this.view!!.findViewById(R.id.vCont), result.message)
            return false
        }

        return true
    }

    /**
     * Reads both fields from the fragment's view with !!, so it works only while that view exists.
     */
    private fun bindViewModel() {
        mModel.userName = this.view!!.findViewById<EditText>(R.id.etUserName).text.toString()
        mModel.password = this.view!!.findViewById<EditText>(R.id.etPassword).text.toString()
    }

    override fun onClick(view: View?) {

        if (view == null) return

        when (view.id) {

            R.id.btnLogin -> {
                bindViewModel()
                val valid = validateViewModel()
                if (valid) {
                    // mModel reaches doInBackground as params[0].
                    LoginAsync(activity!!, this).execute(mModel)
                }
            }
        }
    }

    /**
     * Performs the login step. The upload task is started from its onPostExecute, so the upload
     * only begins after this task has finished.
     */
    private class LoginAsync internal constructor(activity: Activity, fragment: MovementsUploadOtherUserFragment) : AsyncTask<LoginViewModel, Int, LoginResponse>() {

        private val activityReference = WeakReference(activity)
        private val fragmentWeakReference = WeakReference(fragment)

        /**
         * lateinit: assigned only in onPreExecute when the activity is alive, and onPostExecute
         * cancels it only after checking the activity again.
         */
        internal lateinit var mDialog: ProgressDialog
        private var mModel: LoginViewModel? = null

        override fun onPreExecute() {
            super.onPreExecute()

            val activity = activityReference.get()
            if (activity != null && !activity.isFinishing) {
                val msg = activity.getString(R.string.please_wait)
                mDialog = DialogsHelper.getProgressDialog(activity, msg)
                KeyboardHelper().hide(activity)
                mDialog.show()
            }
        }

        /**
         * Every path, including the catch, returns a LoginResponse and never null, so
         * onPostExecute can read its flags directly.
         */
        override fun doInBackground(vararg params: LoginViewModel): LoginResponse {

            try {
                val activity = activityReference.get()

                // onPostExecute returns early in this case anyway, so this response is never
                // shown.
                if (activity == null || activity.isFinishing) return LoginResponse()

                mModel = params[0]

                val request = LoginRequest()
                request.model = params[0]
                // On success the raw service result is wrapped in a LoginResponse; otherwise a
                // default LoginResponse is used, and onPostExecute judges it by isNetworkSuccess.
                val webServiceResult = WebServiceHelper().doLogin(request, activity)

                val response = if (webServiceResult.isSuccess)
                    LoginResponse(webServiceResult.result)
                else
                    LoginResponse()

                // Login is accepted here only for users of type 3
                if (response.isSuccess && response.user.type == 3) {
                    val usersRepository = UsersRepository()
                    // The login is stored before this task ends, so it happens before the upload
                    // task is created in onPostExecute and reads UsersRepository().getLoggedUser().
                    usersRepository.saveLoginInfo(mModel!!, response)
                    return response
                }

                // A failed login and an accepted login of another type both end here; what
                // onPostExecute shows depends on the isNetworkSuccess and isSuccess this
                // LoginResponse reports.
                return LoginResponse("")

            } catch (e: Exception) {
                FirebaseErrorEventLog.saveEventLog(e)
                return LoginResponse()
            }

        }

        override fun onPostExecute(response: LoginResponse) {

            val activity = activityReference.get()
            val fragment = fragmentWeakReference.get()

            if (activity == null || activity.isFinishing) return

            // The dialog is cancelled before the fragment check, so it closes even when the
            // fragment is gone.
            mDialog.cancel()

            if (fragment == null) return

            // The network outcome is checked first, so a service failure shows service_error and
            // never login_fail.
            val networkSuccess: Boolean = response.isNetworkSuccess
            if (!networkSuccess) {
                DialogsHelper.showSnackBar(fragment.view!!.findViewById(R.id.vCont), R.string.service_error)
                return
            }

            val loginSuccess = response.isSuccess
            if (!loginSuccess) {
                DialogsHelper.showSnackBar(fragment.view!!.findViewById(R.id.vCont), R.string.login_fail)
                return
            }

            // Starts the upload with its own progress dialog; the login dialog was cancelled
            // above.
            UploadMovementsAsync(activity, fragment).execute()
        }
    }

    /**
     * Does the same upload as the current-user screen, but the user it reads from UsersRepository
     * is the login that LoginAsync just saved.
     */
    class UploadMovementsAsync internal constructor(context: Activity, fragment: MovementsUploadOtherUserFragment) : AsyncTask<Void, Void, ServiceResult>() {

        private val fragmentReference = WeakReference(fragment)
        private val activityReference: WeakReference<Activity> = WeakReference(context)

        internal lateinit var mDialog: ProgressDialog
        private var models: ArrayList<MovementViewModel>? = null

        override fun onPreExecute() {
            super.onPreExecute()

            val activity = activityReference.get()
            if (activity != null && !activity.isFinishing) {
                val msg = activity.getString(R.string.please_wait)
                mDialog = DialogsHelper.getProgressDialog(activity, msg)
                KeyboardHelper().hide(activity)
                mDialog.show()
            }
        }

        override fun doInBackground(vararg params: Void): ServiceResult? {

            try {

                val activity = activityReference.get()
                if (activity == null || activity.isFinishing) return null

                val fragment = fragmentReference.get()
                // A null result makes onPostExecute show the failure toast if the activity is
                // still alive.
                if (fragment == null) return null

                models = MovementsRepository().getMovements()
                val user = UsersRepository().getLoggedUser()
                // A missing logged user makes !! throw, and the catch below handles it.
                val request = UploadMovementsRequest.newInstance(models!!, user!!.accessToken, user.accessToken!!)

                val result = WebServiceHelper().doPost(request, activity, user)

                // Uploaded movements are removed from local storage
                if (result.code == 200) {
                    MovementsRepository().clearMovements()
                }

                return result
            } catch (e: Exception) {
                // Any exception is logged and turned into null, which is reported as a failed
                // upload.
                FirebaseErrorEventLog.saveEventLog(e)
                return null
            }

        }

        override fun onPostExecute(result: ServiceResult?) {
            super.onPostExecute(result)

            val activity = activityReference.get()
            // When the activity is gone no UI is touched, even though the movements may already
            // have been cleared after a 200.
            if (activity == null || activity.isFinishing) return

            mDialog.cancel()

            if (result?.code == 200) {

                val message: CharSequence = activity.getString(R.string.upload_movements_success)
                DialogsHelper.showToast(activity, message)

                // RESULT_OK tells the activity that started this one that the upload succeeded,
                // before the activity closes.
                activity.setResult(Activity.RESULT_OK)
                activity.finish()

                return
            }

            val message: CharSequence = activity.getString(R.string.upload_movements_failed)
            DialogsHelper.showToast(activity, message)
        }
    }

    companion object {

        /**
         * Sets an empty arguments bundle; this fragment reads no arguments.
         */
        fun newInstance(): MovementsUploadOtherUserFragment {
            val fragment = MovementsUploadOtherUserFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
