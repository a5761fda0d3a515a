/*
 * Shows the upload tabs for the logged user. onCreate starts GetLoggedUserAsync, which loads the
 * user into mUser off the main thread. Its onPostExecute then either closes the screen when there
 * is no user, or calls renderData, which hides the loading card, builds a SectionsPagerAdapter for
 * that user and links the tabs to the pager. The Home button also closes the screen.
 */
package com.lorderia.passportscanner.activities.passportMovements

import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.ViewPager
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.activities.BaseActivity
import com.lorderia.passportscanner.adapters.SectionsPagerAdapter
import com.lorderia.passportscanner.data.entities.User
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.google.android.material.tabs.TabLayout
import java.lang.ref.WeakReference

class MovementsUploadActivity : BaseActivity() {

    /**
     * Set only by GetLoggedUserAsync; renderData needs it non-null, and onPostExecute checks that
     * before calling it.
     */
    private var mUser: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate and setContentView, as in MovementsActivity, so the layout
        // inflates under the chosen language.
        LanguageHelper().initLanguage(this@MovementsUploadActivity)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movements_upload)
        setSupportActionBar(findViewById(R.id.toolbar))

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.upload)

        GetLoggedUserAsync(this).execute()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Finishing returns to the existing MovementsActivity, whose onResume reloads its
            // list.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun renderData() {
        findViewById<CardView>(R.id.vLoading).visibility = View.GONE

        val sectionsPagerAdapter =
            SectionsPagerAdapter(this@MovementsUploadActivity, supportFragmentManager, mUser!!)
        findViewById<ViewPager>(R.id.view_pager).adapter = sectionsPagerAdapter
        // setupWithViewPager fills the tabs from the adapter's page titles and keeps the tab
        // selection and the pager in step.
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager))
    }

    class GetLoggedUserAsync(context: MovementsUploadActivity) :
        AsyncTask<String, Void, Void>() {
        private val activityReference: WeakReference<MovementsUploadActivity> =
            WeakReference(context)

        override fun doInBackground(vararg voids: String): Void? {
            try {
                val activity = activityReference.get()
                if (activity == null || activity.isFinishing) return null

                activity.mUser = UsersRepository().getLoggedUser()
            } catch (e: Exception) {
                // A failure here leaves mUser null, so onPostExecute closes the screen.
                FirebaseErrorEventLog.saveEventLog(e)
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            val activity = activityReference.get() ?: return
            if (activity.isFinishing) return

            // With no user there is nobody to upload as, so the screen closes instead of rendering.
            if (activity.mUser == null) {
                activity.finish()
                return
            }
            activity.renderData()
        }
    }
}
