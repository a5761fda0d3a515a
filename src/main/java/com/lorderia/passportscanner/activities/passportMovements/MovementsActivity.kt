/*
 * Lists the stored passport movements and drives scanning, deleting, uploading and logout from one
 * screen. On each onResume, after a confirmed scan result and after a deletion, GetMovementsAsync
 * loads the movements and the logged user off the main thread into the two activity fields. It
 * then rebuilds the list adapter, the empty-state card, the counter and the company header.
 * Tapping the scan button opens the DocumentReader scanner at once if it is ready; otherwise it
 * initializes the reader with the app license and opens the scanner from onInitCompleted. A
 * finished scan is stored on PassportApp and opens MovementScanResultActivity for a result, and
 * both background tasks reach the activity only through a weak reference.
 */
package com.lorderia.passportscanner.activities.passportMovements

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.activities.BaseActivity
import com.lorderia.passportscanner.activities.LoginActivity
import com.lorderia.passportscanner.adapters.MovementsAdapter
import com.lorderia.passportscanner.data.entities.User
import com.lorderia.passportscanner.data.repositories.CommonRepository
import com.lorderia.passportscanner.data.repositories.MovementsRepository
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.data.viewModels.MovementViewModel
import com.lorderia.passportscanner.fragments.LanguageSelectorSheet
import com.lorderia.passportscanner.fragments.MovementsSettingsSheet
import com.lorderia.passportscanner.helpers.DialogsHelper
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.helpers.FirebaseSubscribeHelper
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.lorderia.passportscanner.helpers.SharedPrefHelper
import com.lorderia.passportscanner.interfaces.IClickListener
import com.lorderia.passportscanner.interfaces.ILanguageChangeListener
import com.lorderia.passportscanner.utils.Constants
import com.lorderia.passportscanner.utils.PassportApp
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ralnevio.documentreader.api.DocumentReader
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion
import com.ralnevio.documentreader.api.completions.IDocumentReaderInitCompletion
import com.ralnevio.documentreader.api.errors.DocumentReaderException
import com.ralnevio.documentreader.api.results.DocumentReaderResults
import java.lang.ref.WeakReference
import java.util.Locale

class MovementsActivity : BaseActivity(), IDocumentReaderCompletion, IDocumentReaderInitCompletion,
    IClickListener, ILanguageChangeListener, View.OnClickListener {

    /**
     * Written by GetMovementsAsync on a worker thread and read on the main thread; it stays null
     * until the first load finishes, which the upload check treats the same as an empty list.
     */
    private var movements: ArrayList<MovementViewModel>? = null
    /**
     * The logged user from the last load; while it is null the header views keep their layout
     * values.
     */
    private var user: User? = null

    override fun onCreate(saveInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so whatever locale it applies is already
        // in place when the layout inflates.
        LanguageHelper().initLanguage(this@MovementsActivity)
        super.onCreate(saveInstanceState)
        setContentView(R.layout.activity_movements)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // No adapter is attached here; each GetMovementsAsync run attaches a fresh
        // MovementsAdapter.
        findViewById<RecyclerView>(R.id.rv_movements).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        setTitle(R.string.passport_movements)

        // The activity is the click listener, and onClick picks the action by view id.
        findViewById<FloatingActionButton>(R.id.fab_scan).setOnClickListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.movements, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_logout -> {
                // One listener serves both dialog buttons and branches on the button constant.
                val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            // Logout runs in the background; on success it opens LoginActivity and
                            // finishes this screen, and otherwise it shows an error toast.
                            LogoutAsync(this@MovementsActivity).execute()
                        }
                        DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                    }
                }

                AlertDialog.Builder(this@MovementsActivity)
                    .setMessage(R.string.logout_confirmation)
                    .setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener)
                    .show()
            }
            R.id.action_change_language -> {
                // The sheet is given the current language index, and a change in the sheet comes
                // back through languageChanged.
                val languageSelectorSheet = LanguageSelectorSheet.newInstance(LanguageHelper().getCurrentLanguageIndex(this@MovementsActivity))
                languageSelectorSheet.show(supportFragmentManager, languageSelectorSheet.tag)
            }
            R.id.action_change_settings -> {
                val movementsSettingsSheet = MovementsSettingsSheet.newInstance()
                movementsSettingsSheet.show(supportFragmentManager, movementsSettingsSheet.tag)
            }
            R.id.action_upload -> {
                // An empty or not yet loaded list blocks the upload screen. Returning true consumes
                // the menu event, so the super call is skipped.
                if (movements == null || movements!!.size == 0) {
                    val dialog = DialogsHelper.getAlert(this@MovementsActivity,
                        getString(R.string.error),
                        getString(R.string.please_add_one_passport),
                        getString(R.string.ok))
                    dialog.show()

                    return true
                }

                val intent = Intent(this@MovementsActivity, MovementsUploadActivity::class.java)
                // Coming back from the upload screen runs onResume, which reloads the list.
                startActivityForResult(intent, Constants.UPLOAD_MOVEMENTS)
            }
        }
        // Every handled item except the blocked upload still falls through to the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume keeps the list current after returning from any child screen
        // or dialog.
        GetMovementsAsync(this).execute()
    }

    /**
     * Plain item clicks do nothing on this screen.
     */
    override fun itemClicked(position: Int, view: View) {
    }

    /**
     * Asks for confirmation before deleting, with the passport number appended to the message
     * text.
     */
    override fun itemClicked(position: Int, view: View, passportNumber: String, id: String) {
        val builder = AlertDialog.Builder(this@MovementsActivity)
        builder.setTitle(R.string.delete_passport)
                .setMessage(getString(R.string.delete_passport_confirmation) + passportNumber)

        builder.setPositiveButton(R.string.delete)
        { dialog, which ->
            MovementsRepository().deleteById(id)
            // The delete call has already returned when this reload starts, so the reloaded list
            // no longer holds the deleted row.
            GetMovementsAsync(this).execute()
            dialog.cancel()
        }

        builder.setNegativeButton(R.string.cancel)
        { dialog, which -> dialog.cancel() }

        builder.create().show()
    }

    //Document Reader
    override fun onClick(v: View?) {
        if (v != null)
        {
            when (v.id)
            {
                R.id.fab_scan ->
                {
                    // When the reader is not ready, initialization runs asynchronously and
                    // onInitCompleted opens the scanner only if it succeeds.
                    if (DocumentReader.Instance().getDocumentReaderIsReady()) {
                        showScanner()
                    } else {
                        // The license is loaded lazily, only when it is null or empty, before it
                        // is handed to initializeReader.
                        if (PassportApp.license == null || PassportApp.license!!.isEmpty())
                            PassportApp.loadLicense(this)
                        DocumentReader.Instance().initializeReader(this, PassportApp.license, this)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // SCAN_RESULT is the scan result request. Only a confirmed result triggers an immediate reload.
        if (requestCode == Constants.SCAN_RESULT && resultCode == Activity.RESULT_OK)
            GetMovementsAsync(this).execute()
    }

    private fun showScanner()
    {
        //Check for personal image needed
        val scanPersonalImage =
            SharedPrefHelper.getSharedBoolean(
                this@MovementsActivity,
                Constants.SCAN_PERSONAL_IMAGE) //Get Personal Preference

        // The scenario is picked again before every scan from the SCAN_PERSONAL_IMAGE preference:
        // "MrzAndLocate" when it is true and "Mrz" otherwise, so a settings change takes effect on
        // the next scan.
        DocumentReader.Instance().processParams().scenario =
            if (scanPersonalImage)
                "MrzAndLocate"
            else
                "Mrz"

        DocumentReader.Instance().showScanner(this, this)
    }

    override fun languageChanged() {
        //change the language here and recreate
        LanguageHelper().initLanguage(this@MovementsActivity)
        // recreate rebuilds the activity under the new language, and its onResume then reloads the
        // data.
        recreate()
    }

    override fun onCompleted(
        action: Int,
        results: DocumentReaderResults?,
        error: DocumentReaderException?
    ) {
        // Only action value 1 leads to the result screen; every other action, and any error passed
        // in, is ignored here.
        if (action == 1) {
            //Save results
            PassportApp.results = results

            val intent = Intent(this@MovementsActivity, MovementScanResultActivity::class.java)
            intent.putExtra("Id", 0)
            // Started for a result so that a RESULT_OK reply triggers the reload in
            // onActivityResult.
            startActivityForResult(intent, Constants.SCAN_RESULT)
        }
    }

    override fun onInitCompleted(result: Boolean, error: DocumentReaderException?)
    {
        // A failed initialization shows nothing, so the tap has no visible effect.
        if (result) {
            // These reader options are set after a successful initialization and before the first
            // scanner opens.
            DocumentReader.Instance().customization().edit().setShowResultStatusMessages(true)
            DocumentReader.Instance().customization().edit().setShowStatusMessages(true)
            DocumentReader.Instance().functionality().edit().setVideoCaptureMotionControl(true)

            showScanner()
        }
    }

    //Async Tasks
    class GetMovementsAsync(context: MovementsActivity) :
            AsyncTask<Void, Void, Void>() {
        /**
         * The weak reference lets a destroyed activity be collected while the task is still
         * running.
         */
        private val activityReference: WeakReference<MovementsActivity> =
            WeakReference(context)

        override fun doInBackground(vararg voids: Void?): Void? {
            try {
                val activity = activityReference.get()
                if (activity == null || activity.isFinishing) return null

                // Both fields are assigned straight from the worker thread, and onPostExecute
                // reads them afterwards on the main thread.
                activity.movements = MovementsRepository().getMovements()
                activity.user = UsersRepository().getLoggedUser()
            } catch (e: Exception) {
                // The exception is logged and swallowed, so onPostExecute still runs with whatever
                // fields were set before the failure.
                FirebaseErrorEventLog.saveEventLog(e)
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            val activity = activityReference.get() ?: return
            if (activity.isFinishing) return

            // A new adapter is built on every load, with the activity passed as both the context
            // and the item-click listener.
            activity.findViewById<RecyclerView>(R.id.rv_movements).adapter = MovementsAdapter(
                activity.movements!!,
                activity,
                activity
            )

            // For example, 0 movements shows vNoData, hides the list and sets the counter to "0";
            // 3 movements hides the card, shows the list and sets the counter to "3".
            activity.findViewById<CardView>(R.id.vNoData).visibility =
                if (activity.movements!!.size == 0) View.VISIBLE else View.GONE

            activity.findViewById<RecyclerView>(R.id.rv_movements).visibility =
                if (activity.movements!!.size == 0) View.GONE else View.VISIBLE

            activity.findViewById<TextView>(R.id.tv_counter).text =
                activity.movements!!.size.toString()

            activity.user?.let {
                activity.findViewById<TextView>(R.id.tv_company_name).text =
                    it.umraCompanyName

                Glide.with(activity)
                    .load(String.format(Locale.UK, activity.getString(R.string.umra_company_image_url), it.umraCompanyId))
                    .into(activity.findViewById<ImageView>(R.id.iv_image))

                activity.findViewById<TextView>(R.id.tv_user_name).text = it.userName
            }
        }
    }

    //Logout
    class LogoutAsync(context: MovementsActivity) :
            AsyncTask<Void, Void, Boolean>() {
        private val activityReference: WeakReference<MovementsActivity> =
            WeakReference(context)

        override fun doInBackground(vararg voids: Void?): Boolean {
            val activity = activityReference.get()
            if (activity == null || activity.isFinishing) return false

            // The user id is read and unsubscribed before clearAllData runs.
            val user = UsersRepository().getLoggedUser()!!
            FirebaseSubscribeHelper.UnsubscribeToUser(
                user.id
            )

            // The task's Boolean result is whatever clearAllData returns, and onPostExecute treats
            // true as a completed logout.
            return CommonRepository().clearAllData(activity)
        }

        override fun onPostExecute(isLoggedOut: Boolean?) {
            super.onPostExecute(isLoggedOut)
            val activity = activityReference.get() ?: return
            if (activity.isFinishing) return

            // The login screen is started before this one finishes, so Back does not return to the
            // movements list.
            if (isLoggedOut!!) {
                val loginActivity = Intent(activity, LoginActivity::class.java)
                activity.startActivity(loginActivity)
                activity.finish()
            } else {
                DialogsHelper.showToast(activity, activity.getString(R.string.unexpected_error))
            }
        }
    }
}
