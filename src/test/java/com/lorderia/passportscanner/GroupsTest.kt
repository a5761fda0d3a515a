/*
 * Robolectric tests of the group scanner screens: the groups list on MainActivity with its
 * settings sheet and logout, and GroupEditorActivity for naming, renaming, loading and deleting
 * passports. Each test prepares data through sign-in or the repositories and drives the real
 * activities. It waits for background work to finish before asserting on views, preferences,
 * stored data or files.
 */
package com.lorderia.passportscanner

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.lorderia.passportscanner.activities.LoginActivity
import com.lorderia.passportscanner.activities.passportScanner.GroupEditorActivity
import com.lorderia.passportscanner.activities.passportScanner.MainActivity
import com.lorderia.passportscanner.data.repositories.GroupsRepository
import com.lorderia.passportscanner.data.repositories.PassportsRepository
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.fragments.SettingsSheet
import com.lorderia.passportscanner.helpers.SharedPrefHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Waits until vLoading is gone, so the groups list is filled before a test reads it.
     */
    private fun main(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.findViewById<View>(R.id.vLoading).visibility == View.GONE }
        return activity
    }

    /**
     * The groupId extra picks the group, and an empty id starts a new one. The wait ends once the
     * passports list has an adapter.
     */
    private fun editor(groupId: String): GroupEditorActivity {
        val intent = Intent(app, GroupEditorActivity::class.java).putExtra("groupId", groupId)
        val activity = Robolectric.buildActivity(GroupEditorActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<RecyclerView>(R.id.rv_passports).adapter != null }
        return activity
    }

    /**
     * Two stored passports show as the count "2", and tapping the card must open the editor for
     * this very group.
     */
    @Test
    fun groupsListShowsCountsAndOpensTheGroup() {
        signIn("agent", "agent123")
        val id = storeGroup("Hajj 1", "P100", "P101")
        val activity = main()
        assertEquals("agent", activity.findViewById<TextView>(R.id.tv_user_name).text)
        val row = activity.findViewById<RecyclerView>(R.id.rv_groups).row(0)
        assertEquals("Hajj 1", row.findViewById<TextView>(R.id.tv_company_name).text)
        assertEquals("2", row.findViewById<TextView>(R.id.tv_passports_count).text)
        row.findViewById<CardView>(R.id.vCont).performClick()
        val intent = nextStarted(activity)!!
        // Comparing pairs checks the target class and the groupId extra in one assertion.
        assertEquals(GroupEditorActivity::class.java.name to id, intent.component!!.className to intent.getStringExtra("groupId"))
    }

    @Test
    fun noGroupsShowsTheEmptyState() {
        signIn("agent", "agent123")
        assertEquals(View.VISIBLE, main().findViewById<View>(R.id.vNoData).visibility)
    }

    /**
     * Each switch is clicked once from its unset false state, so all three keys must read true
     * afterwards.
     */
    @Test
    fun settingsSheetSavesTheScannerPreferences() {
        signIn("agent", "agent123")
        val activity = main()
        shadowOf(activity).clickMenuItem(R.id.action_change_settings)
        val dialog = activity.fragment<SettingsSheet>().dialog!!
        for (id in listOf(R.id.sc_scan_personal_image, R.id.sc_upload_passport_image, R.id.sc_upload_portrait_image)) {
            dialog.findViewById<SwitchCompat>(id).performClick()
        }
        for (key in listOf("ScanPersonalImage", "uploadPassportImage", "uploadPortraitImage")) {
            assertTrue(key, SharedPrefHelper.getSharedBoolean(activity, key))
        }
    }

    @Test
    fun logoutClearsDataAndFilesAndOpensLogin() {
        signIn("agent", "agent123")
        storeGroup("Hajj 1", "P100")
        // Keeps the path of whichever file listFiles returns first in the passports folder; after
        // logout that file itself must be gone.
        val passport = File(app.getDir("passports", 0).listFiles()!![0].path)
        val activity = main()
        shadowOf(activity).clickMenuItem(R.id.action_logout)
        press(DialogInterface.BUTTON_POSITIVE)
        waitFor { activity.isFinishing }
        assertEquals(LoginActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        assertNull(UsersRepository().getLoggedUser())
        assertTrue(GroupsRepository().getGroups().isEmpty())
        assertFalse(passport.exists())
    }

    /**
     * An empty id makes a new group with no passports, whose default name starts with "New group
     * 20". Typing a name saves it without any save action. Index 0 works because this is the only
     * group.
     */
    @Test
    fun newGroupIsNamedAndRenamed() {
        val activity = editor("")
        val name = activity.findViewById<EditText>(R.id.et_group_name)
        assertTrue(name.text.startsWith("New group 20"))
        assertEquals("0", activity.findViewById<TextView>(R.id.tv_passports_count).text)
        name.setText("Umrah March")
        waitFor { GroupsRepository().getGroups()[0].name == "Umrah March" }
    }

    /**
     * Background work is held before the editor is built, so the group has not loaded when the
     * name is typed and upload is pressed. Upload therefore finds no passports and warns instead
     * of sending.
     */
    @Test
    fun editorTakesTypingAndUploadBeforeItsGroupLoads() {
        val id = storeGroup("Hajj 1", "P100")
        val held = holdBackgroundWork()
        val intent = Intent(app, GroupEditorActivity::class.java).putExtra("groupId", id)
        val activity = Robolectric.buildActivity(GroupEditorActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.et_group_name).setText("Hajj 2")
        shadowOf(activity).clickMenuItem(R.id.action_upload)
        assertEquals(string(R.string.please_add_one_passport), dialogMessage())
        held.runAll()
        // Once the held work runs, the stored name replaces what was typed.
        waitFor { activity.findViewById<EditText>(R.id.et_group_name).text.toString() == "Hajj 1" }
    }

    @Test
    fun deletingAPassportAfterConfirmation() {
        val id = storeGroup("Hajj 1", "P100", "P101")
        val activity = editor(id)
        val list = activity.findViewById<RecyclerView>(R.id.rv_passports)
        assertEquals("2", activity.findViewById<TextView>(R.id.tv_passports_count).text)
        val delete = list.row(0).findViewById<ImageButton>(R.id.ib_delete)
        delete.performClick()
        // The confirmation ends with the passport number.
        assertTrue(dialogMessage().endsWith("P100"))
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("P101"), PassportsRepository(app).getApprovedPassports(id).map { it.DocumentNumber })
        assertEquals(1, list.adapter!!.itemCount)
        // The button captured before the deletion is clicked again; no dialog may be showing
        // afterwards.
        delete.performClick()
        assertFalse(latestDialog().isShowing)
    }
}
