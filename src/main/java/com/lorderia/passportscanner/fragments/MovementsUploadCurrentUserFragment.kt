/*
 * Shows the current user's company name, user name and company logo, and uploads the locally
 * stored movements when the upload button is pressed. The user comes in as a Serializable argument
 * under the key "User", which newInstance sets and onCreate reads before onCreateView uses it. A
 * click starts UploadMovementsAsync. That task shows a progress dialog, then in the background
 * reads the stored movements and the logged user and posts them, and clears the movements on code
 * 200. Back on the main thread it either shows a success toast and finishes the activity with
 * RESULT_OK, or shows a failure toast. The task holds the activity and the fragment only through
 * weak references, so it does not keep them alive.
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
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.data.entities.User
import com.lorderia.passportscanner.data.repositories.MovementsRepository
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.data.viewModels.MovementViewModel
import com.lorderia.passportscanner.data.viewModels.ServiceResult
import com.lorderia.passportscanner.helpers.DialogsHelper
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.helpers.KeyboardHelper
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.lorderia.passportscanner.helpers.WebServiceHelper
import com.lorderia.passportscanner.webServices.requests.UploadMovementsRequest
import java.lang.ref.WeakReference
import java.util.Locale

class MovementsUploadCurrentUserFragment : Fragment(), View.OnClickListener {

    /**
     * Filled in onCreate from the "User" argument and then used with !! in onCreateView, so the
     * fragment has to be built with that argument, as newInstance does.
     */
    private var mUser: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mUser = arguments?.getSerializable("User") as User
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        LanguageHelper().initLanguage(activity!!)
        val view = inflater.inflate(R.layout.fragment_movements_upload_current_user, container, false)

        val tvCompanyName = view.findViewById<TextView>(R.id.tv_company_name)
        tvCompanyName.text = mUser!!.umraCompanyName

        val tvUserName = view.findViewById<TextView>(R.id.tv_user_name)
        tvUserName.text = mUser!!.userName

        val btnUpload = view.findViewById<Button>(R.id.btn_upload)
        btnUpload.setOnClickListener(this)

        if (activity != null) {
            // The logo URL comes from formatting the umra_company_image_url string with the
            // company id; Locale.UK keeps that formatting independent of the device locale.
            Glide.with(activity!!)
                    .load(String.format(Locale.UK, activity?.getString(R.string.umra_company_image_url)!!, mUser!!.umraCompanyId))
                    .into(view.findViewById<ImageView>(R.id.iv_image))
        }

        return view
    }

    /**
     * Runs one upload: onPreExecute shows the dialog, doInBackground does the network work and
     * onPostExecute reports the outcome on the UI thread.
     */
    class UploadMovementsAsync(context: Activity, fragment: MovementsUploadCurrentUserFragment) : AsyncTask<Void, Void, ServiceResult>() {

        private val fragmentReference = WeakReference(fragment)
        private val activityReference = WeakReference(context)
        /**
         * Created in onPreExecute only when the activity is still alive, and cancelled in
         * onPostExecute.
         */
        private var mDialog: ProgressDialog? = null
        /**
         * Holds every stored movement read in doInBackground; these are passed to
         * UploadMovementsRequest.newInstance.
         */
        private var models: ArrayList<MovementViewModel>? = null

        override fun onPreExecute() {
            super.onPreExecute()

            val activity = activityReference.get()
            if (activity != null && !activity.isFinishing) {
                val msg = activity.getString(R.string.please_wait)
                mDialog = DialogsHelper.getProgressDialog(activity, msg)
                KeyboardHelper().hide(activity)
                mDialog!!.show()
            }
        }

        override fun doInBackground(vararg params: Void): ServiceResult? {

            try {

                val activity = activityReference.get()
                if (activity == null || activity.isFinishing) return null

                val fragment = fragmentReference.get()
                // A null result goes to onPostExecute, where result?.code is not 200, so the
                // failure toast appears if the activity is still alive.
                if (fragment == null) return null

                models = MovementsRepository().getMovements()
                val user = UsersRepository().getLoggedUser()
                // The user comes from UsersRepository, not from mUser; if there is no logged user,
                // !! throws here and the catch below handles it.
                val request = UploadMovementsRequest.newInstance(models!!, user!!.accessToken, user.accessToken!!)

                val result = WebServiceHelper().doPost(request, activity, user)

                // Uploaded movements are removed from local storage
                if (result.code == 200) {
                    MovementsRepository().clearMovements()
                }

                return result
            } catch (e: Exception) {
                // Any exception, including a missing logged user, is logged and turned into null,
                // which onPostExecute reports as a failed upload.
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

            mDialog!!.cancel()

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

    override fun onClick(view: View?) {

        if (view == null) return

        when (view.id) {

            R.id.btn_upload -> {
                // Each click builds a new task because an AsyncTask instance can be executed only
                // once.
                UploadMovementsAsync(activity!!, this).execute()
            }
        }
    }

    companion object {

        /**
         * Bundles the user under the "User" key that onCreate reads back.
         */
        fun newInstance(user: User): MovementsUploadCurrentUserFragment {
            val fragment = MovementsUploadCurrentUserFragment()
            val args = Bundle()
            args.putSerializable("User", user)
            fragment.arguments = args
            return fragment
        }
    }
}
