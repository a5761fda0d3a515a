/*
 * Exercises group upload from the editor menu, through the upload screen, to the web service run
 * by the shared helper, whose recorded groups show what arrived. Tests sign in an agent, store a
 * group with passports, open the upload screen for it and press upload. They then check the
 * server's record, the result toast and whether the local group remains. Settings decide whether
 * images go along, a second sign-in form lets another user upload, and an expired token triggers a
 * fresh sign-in.
 */
package com.lorderia.passportscanner

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorderia.passportscanner.activities.passportScanner.GroupEditorActivity
import com.lorderia.passportscanner.activities.passportScanner.UploadGroupActivity
import com.lorderia.passportscanner.data.repositories.GroupsRepository
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.helpers.SharedPrefHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UploadGroupTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun uploadScreen(groupId: String): UploadGroupActivity {
        val intent = Intent(app, UploadGroupActivity::class.java).putExtra("groupId", groupId)
        val activity = Robolectric.buildActivity(UploadGroupActivity::class.java, intent).setup().get()
        // Waits until the data view shows before the test touches the screen.
        waitFor { activity.findViewById<View>(R.id.vData).visibility == View.VISIBLE }
        return activity
    }

    @Test
    fun editorMenuOpensTheUploadAndTheGroupGoesUpWithItsImages() {
        signIn("agent", "agent123")
        SharedPrefHelper.setSharedBoolean(app, "uploadPassportImage", true)
        SharedPrefHelper.setSharedBoolean(app, "uploadPortraitImage", true)
        // Two passports, each saved with a full image and a portrait.
        val id = storeGroup("Hajj 1", "U100", "U101")
        val editor = Robolectric.buildActivity(GroupEditorActivity::class.java,
            Intent(app, GroupEditorActivity::class.java).putExtra("groupId", id)).setup().get()
        waitFor { editor.findViewById<RecyclerView>(R.id.rv_passports).adapter != null }
        shadowOf(editor).clickMenuItem(R.id.action_upload)
        assertEquals(id, nextStarted(editor)!!.getStringExtra("groupId"))

        val activity = uploadScreen(id)
        assertEquals("agent" to "Hajj 1", activity.findViewById<TextView>(R.id.tv_user_name).text to activity.findViewById<TextView>(R.id.tv_group_name).text)
        activity.findViewById<Button>(R.id.btn_upload).performClick()
        assertTrue(uploaded(activity))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val group = server.groups.last()
        // The success toast includes the number of groups the server has received so far.
        assertEquals(String.format(string(R.string.upload_group_success), server.groups.size), ShadowToast.getTextOfLatestToast())
        assertEquals("agent" to "Hajj 1", group.user to group.json["Name"])
        assertEquals(listOf("U100", "U101"), (group.json["Passports"] as List<*>).map { (it as Map<*, *>)["DocumentNumber"] })
        // Both image settings are on, so each of the two passports sends two images: 2 × 2 = 4.
        assertEquals(4, group.images.size)
        // A successful upload removes the group from local storage.
        assertTrue(GroupsRepository().getGroups().isEmpty())
    }

    @Test
    fun imagesLeftOutUnlessChosenInSettings() {
        signIn("agent", "agent123")
        val activity = uploadScreen(storeGroup("Hajj 2", "U200"))
        activity.findViewById<Button>(R.id.btn_upload).performClick()
        assertTrue(uploaded(activity))
        // The image settings were never set in this test, so the upload carries no images.
        assertTrue(server.groups.last().images.isEmpty())
    }

    @Test
    fun otherAgentSignsInThenUploads() {
        signIn("agent", "agent123")
        val activity = uploadScreen(storeGroup("Hajj 3", "U300"))
        // Opens the second sign-in form; signing in there uploads without pressing upload again.
        activity.findViewById<Button>(R.id.btn_show_hide_login).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.v_login).visibility)
        typeLogin(activity.window.decorView, "agent2", "agent234")
        assertTrue(uploaded(activity))
        // The server records the user who sent the group, here the one signed in on the form.
        assertEquals("agent2", server.groups.last().user)
    }

    @Test
    fun movementsUserCannotUploadAGroup() {
        signIn("agent", "agent123")
        val activity = uploadScreen(storeGroup("Hajj 4", "U400"))
        typeLogin(activity.window.decorView, "mover", "mover123")
        waitFor { snackbarText(activity) != null }
        assertEquals(string(R.string.login_fail), snackbarText(activity))
        // The refused sign-in leaves the earlier agent as the stored user.
        assertEquals("agent", UsersRepository().getLoggedUser()!!.userName)
    }

    @Test
    fun failedUploadKeepsTheGroup() {
        signIn("agent", "agent123")
        val activity = uploadScreen(storeGroup("Hajj 5", "U500"))
        // withServerDown stops the server for the block and restarts it afterwards.
        withServerDown {
            activity.findViewById<Button>(R.id.btn_upload).performClick()
            assertFalse(uploaded(activity))
        }
        assertEquals(string(R.string.upload_group_failed), ShadowToast.getTextOfLatestToast())
        // The group stays in local storage after the failure.
        assertEquals(1, GroupsRepository().getGroups().size)
    }

    @Test
    fun expiredTokenSignsInAgainAndRetries() {
        val before = signIn("agent", "agent123").accessToken
        val activity = uploadScreen(storeGroup("Hajj 6", "U600"))
        // The server now rejects the token issued at sign-in, so the upload must sign in again for
        // a new one.
        server.forgetTokens()
        activity.findViewById<Button>(R.id.btn_upload).performClick()
        // The upload's outcome is not asserted; only the stored token is compared.
        uploaded(activity)
        assertNotEquals(before, UsersRepository().getLoggedUser()!!.accessToken)
    }

    @Test
    fun uploadNeedsPassportsAndAName() {
        val empty = Robolectric.buildActivity(GroupEditorActivity::class.java,
            Intent(app, GroupEditorActivity::class.java).putExtra("groupId", storeGroup("Hajj 7"))).setup().get()
        waitFor { empty.findViewById<RecyclerView>(R.id.rv_passports).adapter != null }
        shadowOf(empty).clickMenuItem(R.id.action_upload)
        // A group stored with no passports is refused before the upload screen opens.
        assertEquals(string(R.string.please_add_one_passport), dialogMessage())

        val unnamed = Robolectric.buildActivity(GroupEditorActivity::class.java,
            Intent(app, GroupEditorActivity::class.java).putExtra("groupId", storeGroup("Hajj 8", "U800"))).setup().get()
        waitFor { unnamed.findViewById<RecyclerView>(R.id.rv_passports).adapter != null }
        // A two-letter name is refused, even though the group has a passport.
        unnamed.findViewById<EditText>(R.id.et_group_name).setText("ab")
        shadowOf(unnamed).clickMenuItem(R.id.action_upload)
        assertEquals(string(R.string.please_enter_group_name), dialogMessage())
        // The refused upload starts no activity.
        assertEquals(null, nextStarted(unnamed))
    }
}
