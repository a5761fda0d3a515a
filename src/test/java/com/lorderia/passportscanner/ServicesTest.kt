/*
 * Checks services and helpers outside the main screens. These are the push service forwarding
 * message bodies over a local broadcast, the test screen checking a passport for the signed-in
 * user, the reader's version parsing from JSON, and the file provider's content URIs. Each test
 * runs on Robolectric against the app's own classes and signs in through the shared helper where a
 * user is needed.
 */
package com.lorderia.passportscanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import com.lorderia.passportscanner.activities.TestActivity
import com.lorderia.passportscanner.services.FcmMessagingService
import com.lorderia.passportscanner.utils.Constants
import com.ralnevio.documentreader.api.results.DocReaderVersion
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pushMessageBodyIsBroadcastLocally() {
        val received = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received.add(intent.getStringExtra("body")) }
        }, IntentFilter(Constants.ACTION_NAME))
        val service = Robolectric.buildService(FcmMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("body", "Group 3 checked").build())
        // A message with no body field is not forwarded, so only one broadcast is expected.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("title", "no body").build())
        // Local broadcasts are posted to the main looper, so it must run before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String?>("Group 3 checked"), received)
    }

    @Test
    fun testScreenChecksAPassportAndCloses() {
        signIn("mover", "mover123")
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        waitFor { activity.isFinishing }
        // Success leaves no toast; a failure would show check_passport_failed, as the next test
        // expects.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun testScreenWithNoUserToastsTheFailureAndCloses() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        waitFor { activity.isFinishing }
        assertEquals(app.getString(R.string.check_passport_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun readerVersionFromJson() {
        // DocList holds JSON as a string, nested inside the outer object.
        val json = """{"CoreMode":"full","CoreVersion":"5.7.1","DocList":"{\"ID\":\"Full\",\"Version\":\"2024\"}"}"""
        val fromString = DocReaderVersion.fromJson(json)!!
        // The api version is not among the JSON's keys, so its expected value does not come from
        // the input.
        assertEquals(listOf("5.7.4947", "5.7.1", "full", "Full"), listOf(fromString.api, fromString.core, fromString.coreMode, fromString.database.id))
        assertEquals("5.7.1", DocReaderVersion.fromJson(JSONObject(json))!!.core)
        // Empty and malformed strings both give null rather than throwing.
        assertNull(DocReaderVersion.fromJson(""))
        assertNull(DocReaderVersion.fromJson("not json"))
        // Without DocList the version still parses, but its database is null.
        assertNull(DocReaderVersion.fromJson(JSONObject("""{"CoreVersion":"1"}""")).database)
    }

    @Test
    fun fileProviderHandsOutContentUris() {
        val file = File(app.filesDir, "passport.png").apply { writeText("x") }
        val uri = FileProvider.getUriForFile(app, "com.lorderia.passportscanner.provider", file)
        // The URI is the provider authority, then the files path segment the provider uses for
        // filesDir, then the file name.
        assertEquals("content://com.lorderia.passportscanner.provider/files/passport.png", uri.toString())
    }
}
