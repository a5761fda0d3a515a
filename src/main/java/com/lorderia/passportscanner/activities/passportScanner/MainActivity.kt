/*
 * Shows the logged-in user's groups. Each time the screen resumes, a background task loads the
 * user and the groups, and the views then switch from loading to either the list or an empty
 * state. The floating button and list item clicks both open GroupEditorActivity: the button passes
 * an empty group id, and an item passes that group's id. The options menu opens the settings and
 * language sheets. A confirmed logout runs a second background task that unsubscribes the user,
 * calls CommonRepository().clearAllData and, on success, returns to LoginActivity. Both tasks hold
 * the activity through a WeakReference and stop if it has been collected or is finishing.
 */
package com.lorderia.passportscanner.activities.passportScanner

import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.activities.BaseActivity
import com.lorderia.passportscanner.activities.LoginActivity
import com.lorderia.passportscanner.adapters.GroupsAdapter
import com.lorderia.passportscanner.data.entities.User
import com.lorderia.passportscanner.data.repositories.CommonRepository
import com.lorderia.passportscanner.data.repositories.GroupsRepository
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.data.viewModels.GroupViewModel
import com.lorderia.passportscanner.fragments.LanguageSelectorSheet
import com.lorderia.passportscanner.fragments.SettingsSheet
import com.lorderia.passportscanner.helpers.DialogsHelper
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.helpers.FirebaseSubscribeHelper
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.lorderia.passportscanner.interfaces.IClickListener
import com.lorderia.passportscanner.interfaces.ILanguageChangeListener
import com.lorderia.passportscanner.utils.Constants

import kotlinx.android.synthetic.main.activity_main.*

import java.lang.ref.WeakReference
import java.util.ArrayList

class MainActivity : BaseActivity(), IClickListener, ILanguageChangeListener, View.OnClickListener {
    /**
     * Both fields stay null until the first load finishes. GetGroupsAsync writes them on its
     * worker thread, and renderData reads them afterwards on the main thread.
     */
    private var mUser: User? = null
    private var mGroups: ArrayList<GroupViewModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate and setContentView, so whatever it sets up is already in
        // place when the layout below is inflated.
        LanguageHelper().initLanguage(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.groups)

        rv_groups.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv_groups.setHasFixedSize(true)

        fab_add_group.setOnClickListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_manu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_change_settings -> {
                val settingsSheet = SettingsSheet.newInstance()
                settingsSheet.show(supportFragmentManager, settingsSheet.tag)
            }
            R.id.action_change_language -> {
                val languageSheet = LanguageSelectorSheet.newInstance(LanguageHelper().getCurrentLanguageIndex(this))
                languageSheet.show(supportFragmentManager, languageSheet.tag)
            }
            R.id.action_logout -> {
                val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            // Inside this lambda, this still refers to the activity, because a
                            // SAM-converted lambda has no receiver of its own.
                            LogoutAsync(this).execute()
                        }
                        DialogInterface.BUTTON_NEGATIVE -> {
                            dialog.dismiss()
                        }
                    }
                }
                AlertDialog.Builder(this)
                        .setMessage(R.string.logout_confirmation)
                        .setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.no, dialogClickListener).show()
            }
        }
        // Handled items are not reported as consumed with true; the value returned comes from the
        // superclass.
        return super.onOptionsItemSelected(item)
    }

    class GetGroupsAsync(context: MainActivity) : AsyncTask<Void, Void, Void>() {

        private val activityReference: WeakReference<MainActivity> = WeakReference(context)

        override fun doInBackground(vararg params: Void): Void? {

            try {

                val activity = activityReference.get()

                // This check is inside the try block. An exception from either repository call is
                // logged and swallowed, which leaves the fields unchanged and possibly null.
                if (activity == null || activity.isFinishing) return null

                activity.mUser = UsersRepository().getLoggedUser()
                activity.mGroups = GroupsRepository().getGroups()

            } catch (ex: Exception) {
                FirebaseErrorEventLog.saveEventLog(ex)
            }

            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)

            val activity = activityReference.get()

            if (activity == null || activity.isFinishing) return

            // onPostExecute runs on the main thread, so renderData can update views here.
            activity.renderData()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume also picks up changes made in GroupEditorActivity once the
        // user comes back.
        GetGroupsAsync(this).execute()
    }

    private fun renderData() {

        vLoading.visibility = View.GONE
        // A null list, for example after a failed load, is handled the same way as a list of size
        // 0: vNoData is shown and vData is hidden.
        if (mGroups != null && mGroups!!.size > 0) {

            tv_user_name.text = mUser!!.userName
            rv_groups.adapter = GroupsAdapter(mGroups!!, this, this)

            vData.visibility = View.VISIBLE
            vNoData.visibility = View.GONE
            vLoading.visibility = View.GONE

        } else {
            vNoData.visibility = View.VISIBLE
            vData.visibility = View.GONE

        }
    }

    override fun onClick(view: View?) {
        when {
            view != null -> {
                when (view.id) {
                    R.id.fab_add_group -> {
                        // An empty string is passed as the group id, while the item path below
                        // passes a real id.
                        openEditor("")
                    }
                }
            }
        }
    }

    override fun itemClicked(position: Int, view: View) {
        // The position indexes mGroups, which is the same list handed to GroupsAdapter in
        // renderData.
        openEditor(mGroups!![position].id!!)
    }

    /**
     * The four-argument callback from IClickListener takes no action in this activity.
     */
    override fun itemClicked(position: Int, view: View, passportNumber: String, id: String) {
    }

    private fun openEditor(groupId: String) {
        val addGroupIntent = Intent(this, GroupEditorActivity::class.java)
        addGroupIntent.putExtra(Constants.GROUP_ID, groupId)
        // No result handling appears in this class, so refreshing after the editor closes depends
        // on onResume.
        startActivityForResult(addGroupIntent, Constants.SCAN_RESULT)
    }

    class LogoutAsync(context: MainActivity) : AsyncTask<Void, Void, Boolean>() {

        private val activityReference: WeakReference<MainActivity> = WeakReference(context)

        override fun doInBackground(vararg params: Void): Boolean {

            val activity = activityReference.get()

            // Returning false here, or from the null-user check below, makes onPostExecute show
            // the error toast instead of logging out.
            if (activity == null || activity.isFinishing) return false

            val loggedUser = UsersRepository().getLoggedUser()

            if (UsersRepository().getLoggedUser() == null) return false

            // Unsubscribing happens before clearAllData, using the id captured from the user read
            // just above.
            FirebaseSubscribeHelper.UnsubscribeToUser(loggedUser!!.id)

            return CommonRepository().clearAllData(activity)
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)

            val activity = activityReference.get()

            if (activity == null || activity.isFinishing) return

            // Only a true result from clearAllData leads to LoginActivity. finish() removes this
            // screen so Back does not return to it; any false result only shows a toast.
            if (result) {
                activity.startActivity(Intent(activity, LoginActivity::class.java))
                activity.finish()
            } else
                DialogsHelper.showToast(activity, activity.getString(R.string.unexpected_error))

        }
    }

    override fun languageChanged() {
        LanguageHelper().initLanguage(this)
        // recreate rebuilds the activity, so onCreate applies the new language again and onResume
        // reloads the data.
        recreate()
    }
}
