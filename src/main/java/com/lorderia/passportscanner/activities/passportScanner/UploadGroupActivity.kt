/*
 * Loads a group by the id passed in the intent, shows it with the logged-in user's name, and
 * uploads the group's approved passports to a web service. Three AsyncTasks do the blocking work
 * off the main thread. GetGroupAsync fills mUser and mGroup and then calls renderData.
 * UploadGroupAsync posts the passports and deletes the local group when the server answers 200.
 * LoginAsync signs in with the login card's credentials and, on success, starts the upload. Each
 * task reaches the activity only through a WeakReference and skips its work once the activity is
 * gone or finishing.
 */
package com.lorderia.passportscanner.activities.passportScanner

import android.app.Activity
import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.activities.BaseActivity
import com.lorderia.passportscanner.data.entities.Group
import com.lorderia.passportscanner.data.entities.User
import com.lorderia.passportscanner.data.repositories.GroupsRepository
import com.lorderia.passportscanner.data.repositories.PassportsRepository
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.data.viewModels.LoginViewModel
import com.lorderia.passportscanner.data.viewModels.PassportViewModel
import com.lorderia.passportscanner.data.viewModels.ServiceResult
import com.lorderia.passportscanner.helpers.DialogsHelper
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.helpers.KeyboardHelper
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.lorderia.passportscanner.helpers.WebServiceHelper
import com.lorderia.passportscanner.utils.Constants
import com.lorderia.passportscanner.webServices.requests.LoginRequest
import com.lorderia.passportscanner.webServices.requests.UploadGroupRequest
import com.lorderia.passportscanner.webServices.responses.LoginResponse
import java.lang.ref.WeakReference

/**
 * Handles clicks for the login-toggle, upload and login buttons, and finishes with RESULT_OK after
 * a successful upload.
 */
class UploadGroupActivity : BaseActivity(), View.OnClickListener {

    /**
     * Reused across login attempts; bindViewModel overwrites its user name and password from the
     * text fields on each login click.
     */
    private var mModel = LoginViewModel()
    /**
     * Written by GetGroupAsync on a background thread and read on the main thread in renderData
     * afterwards.
     */
    private var mUser: User? = null
    /**
     * Stays null until GetGroupAsync loads it; both upload paths dereference it with !!.
     */
    private var mGroup: Group? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so its setup is in place before the
        // layout and string resources are loaded.
        LanguageHelper().initLanguage(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_uplaod_group)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar?.setTitle(R.string.upload_group)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // finish() does not return from onCreate, so the click listeners below are still attached
        // on this path.
        if (intent == null || !intent.hasExtra(Constants.GROUP_ID)){
            DialogsHelper.showToast(this, this.getString(R.string.unexpected_error))
            finish()
        }else{
            // The group id is the task's only parameter; its onPostExecute calls renderData once
            // loading ends.
            GetGroupAsync(this).execute(intent.getStringExtra(Constants.GROUP_ID))
        }

        findViewById<Button>(R.id.btn_show_hide_login).setOnClickListener(this)
        findViewById<Button>(R.id.btn_upload).setOnClickListener(this)
        findViewById<Button>(R.id.btnLogin).setOnClickListener(this)
    }

    /**
     * Shows the data pane when mGroup was loaded, otherwise the no-data card; mGroup stays null
     * when the lookup threw, because GetGroupAsync logs and swallows the exception.
     */
    private fun renderData(){
        findViewById<CardView>(R.id.vLoading).visibility = View.GONE

        if (mGroup != null){
            findViewById<TextView>(R.id.tv_user_name).text = mUser!!.userName
            findViewById<TextView>(R.id.tv_group_name).text = mGroup!!.name

            findViewById<ScrollView>(R.id.vData).visibility = View.VISIBLE
            findViewById<CardView>(R.id.vNoData).visibility = View.GONE
            findViewById<CardView>(R.id.vLoading).visibility = View.GONE
        }else{
            findViewById<CardView>(R.id.vNoData).visibility = View.VISIBLE
            findViewById<ScrollView>(R.id.vData).visibility = View.GONE
        }

    }

    override fun onClick(view: View?) {
        when {
            view?.id == R.id.btn_show_hide_login -> {
                // Toggles the login card between GONE and VISIBLE on each press.
                findViewById<CardView>(R.id.v_login).visibility = if (findViewById<CardView>(R.id.v_login).visibility == View.GONE) View.VISIBLE else View.GONE
            }
            view?.id == R.id.btn_upload -> {
                // Uploads using whichever user is currently saved as logged in, without asking for
                // credentials.
                UploadGroupAsync(this, mGroup!!).execute()
            }
            view?.id == R.id.btnLogin -> {
                // Copies the fields into mModel first so validate() sees the current input; a
                // failed check shows a snackbar and sends no request.
                bindViewModel()

                if (validateViewModel()) {
                    LoginAsync(this).execute(mModel)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun bindViewModel() {
        mModel.userName = findViewById<EditText>(R.id.etUserName)!!.text.toString()
        mModel.password = findViewById<EditText>(R.id.etPassword)!!.text.toString()
    }

    private fun validateViewModel(): Boolean {
        // On failure, the result's message is shown in a snackbar on the vCont view.
        val vResult = mModel.validate()

        if (!vResult.isSuccess) {
            DialogsHelper.showSnackBar(findViewById(R.id.vCont)!!, vResult.message)
            return false
        }

        return true
    }

    /**
     * Runs the login request with the LoginViewModel passed to execute and continues straight into
     * an upload when the login succeeds.
     */
    private class LoginAsync internal constructor(activity: UploadGroupActivity) : AsyncTask<LoginViewModel, Int, LoginResponse>() {
        internal var mDialog: ProgressDialog? = null
        private var mModel: LoginViewModel? = null


        private val activityReference: WeakReference<UploadGroupActivity> = WeakReference(activity)

        override fun onPreExecute() {
            super.onPreExecute()

            val activity = activityReference.get()
            if (activity != null && !activity.isFinishing) {
                // The dialog is created only while the activity is alive; onPostExecute cancels it
                // under the same check.
                mDialog = DialogsHelper.getProgressDialog(activity, activity.getString(R.string.please_wait))
                KeyboardHelper().hide(activity)
                mDialog!!.show()
            }
        }

        override fun onPostExecute(result: LoginResponse) {
            val activity = activityReference.get()
            if (activity != null && !activity.isFinishing) {
                mDialog!!.cancel()

                // Checks run in order: network failure first, then a failed login, and only a
                // fully successful response starts UploadGroupAsync.
                if (!result.isNetworkSuccess) {
                    DialogsHelper.showSnackBar(activity.findViewById(R.id.vCont)!!, R.string.service_error)
                } else if (!result.isSuccess) {
                    DialogsHelper.showSnackBar(activity.findViewById(R.id.vCont)!!, R.string.login_fail)
                } else {
                    UploadGroupAsync(
                        activity,
                        activity.mGroup!!
                    ).execute()
                }
            }
        }

        override fun doInBackground(vararg params: LoginViewModel): LoginResponse {
            try {
                val activity = activityReference.get()
                if (activity != null && !activity.isFinishing) {
                    // Only the first LoginViewModel passed to execute is used.
                    mModel = params[0]

                    val request = LoginRequest()
                    request.model = mModel

                    val mainServiceResult = WebServiceHelper().doLogin(request, activity)

                    // A failed service call becomes a default LoginResponse, so the checks below
                    // and onPostExecute always receive a response object.
                    val loginResponse: LoginResponse = if (mainServiceResult.isSuccess) {
                        LoginResponse(mainServiceResult.result)
                    } else {
                        LoginResponse()
                    }

                    // Only users of type 2 are allowed to upload groups
                    if (loginResponse.isSuccess && loginResponse.user.type == Constants.USER_TYPE_AGENT) {
                        // Persists the credentials and response, so the getLoggedUser call in
                        // UploadGroupAsync returns this user.
                        UsersRepository().saveLoginInfo(mModel!!, loginResponse)

                        return loginResponse
                    }

                    // Reached when the login failed or the user is not an agent; no login info is
                    // saved.
                    return LoginResponse("")
                } else
                    return LoginResponse()


            } catch (e: Exception) {
                // Any exception is logged and converted into a default response, so onPostExecute
                // still runs and cancels the dialog.
                FirebaseErrorEventLog.saveEventLog(e)
                return LoginResponse()
            }

        }
    }

    /**
     * Copies the group name when constructed; the passports and group id are read in the
     * background from the activity's mGroup.
     */
    class UploadGroupAsync internal constructor(context: UploadGroupActivity, group: Group) : AsyncTask<Void, Void, ServiceResult?>() {
        private var models: ArrayList<PassportViewModel>? = null
        private val groupName: String? = group.name

        private var mDialog: ProgressDialog? = null

        private val activityReference: WeakReference<UploadGroupActivity> = WeakReference(context)

        override fun onPreExecute() {
            super.onPreExecute()
            val activity = activityReference.get()
            if (activity != null && !activity.isFinishing) {
                mDialog = DialogsHelper.getProgressDialog(activity, activity.getString(R.string.please_wait))
                KeyboardHelper().hide(activity)
                mDialog!!.show()
            }
        }

        override fun doInBackground(vararg ids: Void): ServiceResult? {
            try {
                val activity = activityReference.get()
                if (activity != null && !activity.isFinishing) {
                    val passportsRepo = PassportsRepository(activity)
                    // Only passports the repository reports as approved for this group id are
                    // sent.
                    models = passportsRepo.getApprovedPassports(activity.mGroup!!.id)

                    // Relies on the user saved by the last successful login.
                    val user = UsersRepository().getLoggedUser()

                    val request = UploadGroupRequest.newInstance(
                        groupName!!,
                        models!!,
                        user!!.accessToken,
                        user.accessToken!!
                    )

                    val mainServiceResult = WebServiceHelper().doPost(request, activity, user)

                    // The local group is deleted only on code 200, so a failed upload keeps the
                    // data and the user can press upload again.
                    if (mainServiceResult.code == 200) {
                        GroupsRepository().deleteGroup(activity, activity.mGroup!!.id)
                    }

                    return mainServiceResult
                } else{
                    // Returned when the activity is gone or finishing; onPostExecute then leaves
                    // without touching the result.
                    return null
                }

            } catch (e: Exception) {
                FirebaseErrorEventLog.saveEventLog(e)
                // An exception yields a default ServiceResult, whose code is then compared with
                // 200 in onPostExecute.
                return ServiceResult()
            }

        }

        override fun onPostExecute(serviceResult: ServiceResult?) {
            super.onPostExecute(serviceResult)
            val activity: UploadGroupActivity = activityReference.get() ?: return

            if (!activity.isFinishing) {
                mDialog!!.cancel()

                // The service result is formatted into the success message shown in the toast.
                if (serviceResult!!.code == 200) {
                    DialogsHelper.showToast(
                        activity,
                        String.format(
                            activity.getString(R.string.upload_group_success),
                            serviceResult.result
                        )
                    )

                    // RESULT_OK lets the calling activity know the group was uploaded and deleted
                    // locally.
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                } else {
                    DialogsHelper.showToast(
                        activity,
                        activity.getString(R.string.upload_group_failed)
                    )
                }
            }
        }
    }

    /**
     * Loads the logged-in user and the group for the given id in the background, then asks the
     * activity to render.
     */
    class GetGroupAsync internal constructor(context: UploadGroupActivity) : AsyncTask<String, Void, Void>() {


        private val activityReference: WeakReference<UploadGroupActivity> = WeakReference(context)

        override fun doInBackground(vararg ids: String): Void? {
            try {
                // Returns early when the activity has already been collected.
                val activity: UploadGroupActivity = activityReference.get() ?: return null

                if (!activity.isFinishing) {
                    activity.mUser = UsersRepository().getLoggedUser()
                    // Uses the first id passed to execute; the repository returns an existing
                    // group or creates one for that id.
                    activity.mGroup = GroupsRepository().getOrCreateGroup(activity, ids[0])
                }

            } catch (e: Exception) {
                // On failure both fields keep their earlier values, normally null, so renderData
                // falls back to the no-data card.
                FirebaseErrorEventLog.saveEventLog(e)
            }

            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            val activity: UploadGroupActivity = activityReference.get() ?: return

            if (!activity.isFinishing) {
                // Runs on the main thread after doInBackground, so the fields written there are
                // read only after they have been set.
                activity.renderData()
            }
        }
    }

}
