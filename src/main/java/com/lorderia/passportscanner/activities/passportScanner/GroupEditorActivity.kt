/*
 * Edits one group of scanned passports: it loads or creates the group from an id in the saved
 * state or the launching intent, shows its name in an editable field and its approved passports in
 * a list, and writes every name edit back to the repository. Loading is a chain:
 * GetOrCreateGroupAsync fills mGroup, then renderData sets the name and starts GetPassportsAsync,
 * which fills mPassports and builds the adapter. The floating button initializes the document
 * reader if needed and opens the scanner; a completed scan goes to ScanResultActivity, and its
 * RESULT_OK reloads the list. Upload goes to UploadGroupActivity, and its RESULT_OK closes this
 * screen with RESULT_OK as well.
 */
package com.lorderia.passportscanner.activities.passportScanner

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.activities.BaseActivity
import com.lorderia.passportscanner.adapters.PassportsAdapter
import com.lorderia.passportscanner.data.entities.Group
import com.lorderia.passportscanner.data.repositories.GroupsRepository
import com.lorderia.passportscanner.data.repositories.PassportsRepository
import com.lorderia.passportscanner.data.viewModels.PassportViewModel
import com.lorderia.passportscanner.helpers.DialogsHelper
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.lorderia.passportscanner.helpers.SharedPrefHelper
import com.lorderia.passportscanner.interfaces.IClickListener
import com.lorderia.passportscanner.utils.Constants
import com.lorderia.passportscanner.utils.PassportApp
import com.ralnevio.documentreader.api.DocumentReader
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion
import com.ralnevio.documentreader.api.completions.IDocumentReaderInitCompletion
import com.ralnevio.documentreader.api.completions.IDocumentReaderPrepareCompletion
import com.ralnevio.documentreader.api.errors.DocumentReaderException
import com.ralnevio.documentreader.api.results.DocumentReaderResults
import kotlinx.android.synthetic.main.activity_group_editor.*

import java.lang.ref.WeakReference

/**
 * The activity serves as its own listener for reader init, prepare and scan completion, list item
 * clicks, name text changes and the button click, so all of these callbacks land on this one
 * instance.
 */
class GroupEditorActivity : BaseActivity(), IDocumentReaderPrepareCompletion, IDocumentReaderInitCompletion,
        IClickListener, TextWatcher, View.OnClickListener, IDocumentReaderCompletion {

    /**
     * Stays null until GetOrCreateGroupAsync assigns it on a background thread; its id is then
     * used for saved state, name updates, passport loading, scan results and upload.
     */
    private var mGroup: Group? = null
    /**
     * Filled by GetPassportsAsync and handed to the adapter; deletions remove from this same list
     * before the adapter is rebuilt.
     */
    private var mPassports: ArrayList<PassportViewModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate and setContentView, so whatever it sets up is in place
        // before the layout is inflated.
        LanguageHelper().initLanguage(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_editor)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle(R.string.manage_group)
        }

        rv_passports.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // The saved id is checked before the intent, so a recreated activity reloads the same
        // group; with neither id present the screen closes at once.
        if (savedInstanceState != null && savedInstanceState.containsKey(Constants.GROUP_ID)) {
            val id = savedInstanceState.getString(Constants.GROUP_ID)
            GetOrCreateGroupAsync(this).execute(id)
        } else {
            if (intent.hasExtra(Constants.GROUP_ID)) {
                val id = intent.getStringExtra(Constants.GROUP_ID)
                GetOrCreateGroupAsync(this).execute(id)
            } else {
                finish()
            }
        }
        et_group_name.addTextChangedListener(this)
        fab.setOnClickListener(this)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Runs on every change, including the setText in renderData, so loading the name also
        // writes it back. Each change starts its own update task; before the group is loaded
        // there is nothing to rename.
        val id = mGroup?.id ?: return
        val name = et_group_name.text.toString()
        UpdateGroupNameAsync(this, id, name).execute()
    }

    override fun afterTextChanged(s: Editable?) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_group_editor, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home finishes the activity but does not return, so execution still reaches the upload
        // check and the super call below.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        if (item.itemId == R.id.action_upload) {
            // Upload needs a loaded, non-empty passport list and a name of at least three
            // characters; for example "AB" shows the name error, while "ABC" with one passport
            // starts the upload.
            if (mPassports == null || mPassports!!.size == 0) {
                DialogsHelper.getAlert(this, getString(R.string.error),
                        getString(R.string.please_add_one_passport), getString(R.string.ok)).show()
                return true
            } else if (et_group_name.text.toString().length < 3) {
                DialogsHelper.getAlert(this, getString(R.string.error),
                        getString(R.string.please_enter_group_name), getString(R.string.ok)).show()
                return true
            }
            val intent = Intent(this, UploadGroupActivity::class.java)
            intent.putExtra(Constants.GROUP_ID, mGroup!!.id)
            // UPLOAD_GROUP is matched in onActivityResult, where RESULT_OK is passed on to the caller.
            startActivityForResult(intent, Constants.UPLOAD_GROUP)
        }
        // Every item, handled or not, ends by returning the superclass result.
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The id is saved only once the group has loaded; otherwise a recreated activity falls
        // back to the intent extra.
        if (mGroup != null)
            outState.putString(Constants.GROUP_ID, mGroup!!.id)
    }

    /**
     * Called from GetOrCreateGroupAsync.onPostExecute on the main thread; passports are loaded
     * only here, after mGroup exists, because GetPassportsAsync reads its id.
     */
    private fun renderData() {
        if (mGroup != null) {
            et_group_name.setText(mGroup!!.name)
            GetPassportsAsync(this).execute()
        } else {
            // When the group is null, GetOrCreateGroupAsync has already finished the activity
            // before reaching this point, so this branch only logs.
            FirebaseErrorEventLog.saveEventLog(Exception("Group is Null"))
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.fab) {
            // A reader that is already ready opens straight away; otherwise the license is loaded
            // if it is missing or empty, and onInitCompleted opens the scanner after
            // initialization.
            if (DocumentReader.Instance().documentReaderIsReady) {
                //already initialized
                showScanner()
            } else {
                if (PassportApp.license == null || PassportApp.license!!.isEmpty()) {
                    PassportApp.loadLicense(this)
                }
                DocumentReader.Instance().initializeReader(this, PassportApp.license, this)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // SCAN_RESULT is the code used for ScanResultActivity; the list is reloaded only on RESULT_OK.
        if (requestCode == Constants.SCAN_RESULT && resultCode == Activity.RESULT_OK) {
            GetPassportsAsync(this).execute()
        }

        // if Group Submitted successfully
        if (requestCode == Constants.UPLOAD_GROUP && resultCode == Activity.RESULT_OK) {
            //remain result ok and back to main view
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun showScanner() {
        val scanPersonInfo = SharedPrefHelper.getSharedBoolean(this, Constants.SCAN_PERSONAL_IMAGE)
        // The scenario is set on the shared reader instance each time the scanner opens, so it
        // follows the current value of the SCAN_PERSONAL_IMAGE preference.
        DocumentReader.Instance().processParams().scenario = (if (scanPersonInfo) "MrzAndLocate" else "Mrz")
        DocumentReader.Instance().showScanner(this, this)
    }

    /**
     * This overload is required by IClickListener but does nothing here.
     */
    override fun itemClicked(position: Int, view: View) {

    }

    /**
     * Confirms before deleting: the passport is removed from the repository by id, then from
     * mPassports at the clicked position, and the adapter is rebuilt from the shortened list.
     */
    override fun itemClicked(position: Int, view: View, passportNumber: String, id: String) {
        var alert = AlertDialog.Builder(this)
        alert.setTitle(R.string.delete_passport)
                .setMessage(getString(R.string.delete_passport_confirmation) + passportNumber)
        alert.setPositiveButton(R.string.delete) { di, _ ->
            PassportsRepository(this).deleteById(id)
            mPassports!!.removeAt(position)
            rv_passports.adapter = PassportsAdapter(mPassports!!, this, this)
            di.cancel()
        }
        alert.setNegativeButton(R.string.cancel) { di, _ -> di.cancel() }
        alert.create().show()
    }

    override fun onPrepareProgressChanged(progress: Int) {}

    /**
     * On success it applies the same customization as onInitCompleted and then opens the scanner;
     * on failure the screen stays as it is.
     */
    override fun onPrepareCompleted(status: Boolean, error: DocumentReaderException?) {
        if (status) {
            DocumentReader.Instance().customization().edit().setShowResultStatusMessages(true);
            DocumentReader.Instance().customization().edit().setShowStatusMessages(true);
            DocumentReader.Instance().functionality().edit().setVideoCaptureMotionControl(true);
            showScanner()
        }
    }

    /**
     * Runs after initializeReader from onClick; the reader is configured before the scanner is
     * shown, and a failed status shows nothing.
     */
    override fun onInitCompleted(status: Boolean, error: DocumentReaderException?) {
        if (status) {
            DocumentReader.Instance().customization().edit().setShowResultStatusMessages(true);
            DocumentReader.Instance().customization().edit().setShowStatusMessages(true);
            DocumentReader.Instance().functionality().edit().setVideoCaptureMotionControl(true);
            showScanner()
        }
    }

    /**
     * Only action value 1 is handled; the results go through the static PassportApp.results, and
     * the group id is passed under the "Id" extra for ScanResultActivity.
     */
    override fun onCompleted(action: Int, results: DocumentReaderResults?, error: DocumentReaderException?) {
        if (action == 1) {
            PassportApp.results = results
            val intent = Intent(this, ScanResultActivity::class.java)
            intent.putExtra("Id", mGroup!!.id)
            startActivityForResult(intent, Constants.SCAN_RESULT)
        }
    }

    /**
     * Writes one name change on a background thread. The weak reference keeps a pending task from
     * holding the activity, and a cleared or finishing activity skips the write. Any exception is
     * logged rather than thrown.
     */
    class UpdateGroupNameAsync(context: GroupEditorActivity, private val mGroupId: String,
                               private val mNewName: String) : AsyncTask<Void, Void, Void>() {
        private val activityReference: WeakReference<GroupEditorActivity> = WeakReference(context)

        override fun doInBackground(vararg voids: Void?): Void? {
            try {
                val activity = activityReference.get()
                if (activity == null || activity.isFinishing) return null

                GroupsRepository().updateName(mGroupId, mNewName)
            } catch (ex: Exception) {
                FirebaseErrorEventLog.saveEventLog(ex)
            }
            return null
        }
    }

    /**
     * Loads the group's approved passports in the background into the activity's mPassports.
     * onPostExecute then, on the main thread, installs a new adapter and sets the count text; for
     * example, three approved passports show "3".
     */
    class GetPassportsAsync(context: GroupEditorActivity) : AsyncTask<Void, Void, Void>() {
        private val activityReference: WeakReference<GroupEditorActivity> = WeakReference(context)

        override fun doInBackground(vararg voids: Void?): Void? {
            try {
                val activity = activityReference.get()
                if (activity == null || activity.isFinishing) return null
                activity.mPassports = PassportsRepository(activity).getApprovedPassports(activity.mGroup!!.id)
            } catch (ex: Exception) {
                FirebaseErrorEventLog.saveEventLog(ex)
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            val activity = activityReference.get()
            if (activity != null && !activity.isFinishing) {
                activity.rv_passports.adapter = PassportsAdapter(activity.mPassports!!, activity, activity)
                activity.tv_passports_count.text = "${activity.mPassports!!.size}"
            }
        }
    }

    /**
     * Resolves the group from the first id argument in the background and assigns it to mGroup; an
     * exception is logged and leaves mGroup unchanged.
     */
    class GetOrCreateGroupAsync(context: GroupEditorActivity) : AsyncTask<String, Void, Void>() {

        private val activityReference: WeakReference<GroupEditorActivity> = WeakReference(context)

        override fun doInBackground(vararg ids: String?): Void? {
            try {
                val activity = activityReference.get()
                if (activity == null || activity.isFinishing) return null
                activity.mGroup = GroupsRepository().getOrCreateGroup(activity, ids[0]!!)
            } catch (ex: Exception) {
                FirebaseErrorEventLog.saveEventLog(ex)
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            val activity = activityReference.get()
            if (activity != null && !activity.isFinishing) {
                // A group that is still null after loading closes the editor, so renderData and
                // the passport load run only when a group exists.
                if (activity.mGroup == null) {
                    activity.finish()
                    return
                }
                activity.renderData()
            }
        }
    }
}
