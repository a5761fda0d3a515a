/*
 * Robolectric tests of the passport movements flow: the movements list and its settings, offline
 * and online scans on the result screen, camera photos, deletion, and uploads by the current or
 * another user. A shared controller holds MovementsActivity, and tests set it up once their data
 * is ready. Movements are stored through MovementsRepository, scans go to the screen's reader
 * callback, and online checks and uploads go to the server object, whose record of uploads is
 * inspected. Some tests hold background work to catch a screen before its data has loaded.
 */
package com.lorderia.passportscanner

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lorderia.passportscanner.activities.passportMovements.MovementScanResultActivity
import com.lorderia.passportscanner.activities.passportMovements.MovementsActivity
import com.lorderia.passportscanner.activities.passportMovements.MovementsUploadActivity
import com.lorderia.passportscanner.data.entities.Movement
import com.lorderia.passportscanner.data.repositories.MovementsRepository
import com.lorderia.passportscanner.data.repositories.PassportsRepository
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.fragments.MovementsSettingsSheet
import com.lorderia.passportscanner.fragments.MovementsUploadCurrentUserFragment
import com.lorderia.passportscanner.fragments.MovementsUploadOtherUserFragment
import com.lorderia.passportscanner.helpers.SharedPrefHelper
import com.lorderia.passportscanner.helpers.WebServiceHelper
import com.lorderia.passportscanner.utils.Constants.PassportStatus
import com.lorderia.passportscanner.webServices.requests.UploadGroupRequest
import com.ralnevio.documentreader.api.results.DocumentReaderResults
import com.sun.net.httpserver.HttpServer
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MovementsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built but not set up, so each test chooses when onCreate runs: after storing data, after
     * holding background work, or through showMovements.
     */
    private val controller = Robolectric.buildActivity(MovementsActivity::class.java)
    private val movements: MovementsActivity get() = controller.get()

    /**
     * Returns only once the movements list has its adapter, so callers may read the list and the
     * empty state at once.
     */
    private fun showMovements(): MovementsActivity {
        controller.setup()
        waitFor { movements.findViewById<RecyclerView>(R.id.rv_movements).adapter != null }
        return movements
    }

    /**
     * Stores a movement straight through the repository with the MRZ text "MRZ-" plus the number,
     * so "M1" is saved with "MRZ-M1". A later scan("MRZ-M1", "M1") therefore matches an already
     * stored MRZ.
     */
    private fun store(status: PassportStatus, number: String) =
        MovementsRepository().saveMovement(movements, "MRZ-$number", "JOHN SMITH", number, bitmap(), bitmap(Color.RED), null, null, null, status)!!

    /** Scans from behind the reader on the movements screen and opens the result screen it starts. */
    private fun scanned(results: DocumentReaderResults): MovementScanResultActivity {
        // Before setup the activity has no content, so this lookup is null and the screen is set
        // up here. A screen the test already set up is left as it is.
        if (movements.findViewById<View>(R.id.rv_movements) == null) showMovements()
        // Feeds the results to the movements screen's reader callback as a finished scan would;
        // that screen must then start the result screen.
        movements.onCompleted(1, results, null)
        val activity = Robolectric.buildActivity(MovementScanResultActivity::class.java, nextStarted(movements)).setup().get()
        // A rejected scan finishes the result screen and an accepted one fills the check status,
        // so either ends the wait.
        waitFor { activity.isFinishing || activity.findViewById<TextView>(R.id.tv_check_status).text.isNotEmpty() }
        return activity
    }

    /** An agent uploads a group holding [number] through the app's own request. */
    private fun uploadGroupWith(number: String) {
        // Local data is cleared before and after, so the agent's data neither mixes with earlier
        // data nor stays behind for the movements user. Only the upload held by the server
        // remains.
        Realm.getDefaultInstance().use { it.deleteAll() }
        val agent = signIn("agent", "agent123")
        val id = storeGroup("Checked group", number)
        val request = UploadGroupRequest.newInstance("Checked group", PassportsRepository(app).getApprovedPassports(id), agent.accessToken, agent.accessToken!!)
        // The group goes out through WebServiceHelper as the app sends it, and the response code
        // must be 200.
        assertEquals(200, WebServiceHelper().doPost(request, app, agent).code)
        Realm.getDefaultInstance().use { it.deleteAll() }
    }

    private fun onlineCheck(number: String): MovementScanResultActivity {
        signIn("mover", "mover123")
        // Online mode makes the result screen check the number against the server instead of
        // leaving it not checked.
        SharedPrefHelper.setSharedBoolean(app, "movementWorkOnline", true)
        return scanned(scan("MRZ-$number", number))
    }

    /**
     * Movements are stored after setup, so pause and resume make the screen read them again; the
     * counter reaching "3" shows that it did.
     */
    @Test
    fun movementsListShowsStatusIconsCounterAndUser() {
        signIn("mover", "mover123")
        controller.setup()
        store(PassportStatus.Matched, "M1")
        store(PassportStatus.NotMatched, "M2")
        store(PassportStatus.NotChecked, "M3")
        controller.pause().resume()
        waitFor { movements.findViewById<TextView>(R.id.tv_counter).text == "3" }
        assertEquals("mover", movements.findViewById<TextView>(R.id.tv_user_name).text)
        val list = movements.findViewById<RecyclerView>(R.id.rv_movements)
        // Rows follow storing order: Matched shows the success icon, NotMatched the fail icon, and
        // NotChecked no icon at all.
        val icons = (0..2).map { list.row(it).findViewById<ImageView>(R.id.iv_movement_status).drawable }
        assertEquals(R.drawable.ic_check_success, shadowOf(icons[0]).createdFromResId)
        assertEquals(R.drawable.ic_check_fail, shadowOf(icons[1]).createdFromResId)
        assertNull(icons[2])
        assertEquals("M1", list.row(0).findViewById<TextView>(R.id.tv_passport_number).text)
    }

    @Test
    fun noMovementsShowsTheEmptyStateAndBlocksTheUpload() {
        signIn("mover", "mover123")
        showMovements()
        assertEquals(View.VISIBLE, movements.findViewById<View>(R.id.vNoData).visibility)
        shadowOf(movements).clickMenuItem(R.id.action_upload)
        assertEquals(string(R.string.please_add_one_passport), dialogMessage())
    }

    /**
     * The list never loads here, yet the upload menu must still give the same warning rather than
     * go on.
     */
    @Test
    fun uploadBeforeTheListLoadsIsBlocked() {
        signIn("mover", "mover123")
        holdBackgroundWork()
        controller.setup()
        shadowOf(movements).clickMenuItem(R.id.action_upload)
        assertEquals(string(R.string.please_add_one_passport), dialogMessage())
    }

    @Test
    fun settingsSheetSwitchesWorkOnline() {
        signIn("mover", "mover123")
        showMovements()
        shadowOf(movements).clickMenuItem(R.id.action_change_settings)
        // The switch starts from the unset false value, so one click must store true.
        movements.fragment<MovementsSettingsSheet>().dialog!!.findViewById<SwitchCompat>(R.id.sc_work_online).performClick()
        assertTrue(SharedPrefHelper.getSharedBoolean(app, "movementWorkOnline"))
    }

    @Test
    fun deletingAMovementAfterConfirmation() {
        signIn("mover", "mover123")
        controller.setup()
        store(PassportStatus.NotChecked, "D1")
        controller.pause().resume()
        waitFor { movements.findViewById<TextView>(R.id.tv_counter).text == "1" }
        val delete = movements.findViewById<RecyclerView>(R.id.rv_movements).row(0).findViewById<ImageButton>(R.id.ib_delete)
        delete.performClick()
        assertTrue(dialogMessage().endsWith("D1"))
        // Confirming must both bring the counter to "0" and empty the repository.
        press(DialogInterface.BUTTON_POSITIVE)
        waitFor { movements.findViewById<TextView>(R.id.tv_counter).text == "0" }
        assertTrue(MovementsRepository().getMovements().isEmpty())
        // The button captured before the deletion is clicked again; the confirmation must not be
        // showing afterwards.
        delete.performClick()
        assertTrue(!latestDialog().isShowing)
    }

    @Test
    fun offlineScanWithAVisaPhotoIsSaved() {
        signIn("mover", "mover123")
        val activity = scanned(scan("MRZ-S1", "S1"))
        // An offline scan stays not checked, and the screen shows it with its number.
        assertEquals(string(R.string.not_checked), activity.findViewById<TextView>(R.id.tv_check_status).text)
        assertEquals("S1", activity.findViewById<TextView>(R.id.tv_passport_number).text)

        // Granting first lets the button start the camera at once instead of asking for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.findViewById<FloatingActionButton>(R.id.fab_add_visa_image).performClick()
        val camera = nextStarted(activity)!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // Writes a PNG into the file the screen handed to the camera, before the camera's result
        // is delivered.
        FileOutputStream(activity.file!!).use { bitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertTrue(activity.findViewById<ImageView>(R.id.iv_visa).drawable != null)

        shadowOf(activity).clickMenuItem(R.id.action_save)
        waitFor { activity.isFinishing }
        val saved = Realm.getDefaultInstance().use { it.where(Movement::class.java).findFirst()!! }
        assertEquals("S1" to PassportStatus.NotChecked.value, saved.passportNumber to saved.status)
        val folder = app.getDir("movement", 0)
        // The names match those that FilesHelper.saveMovement writes in the "movement" folder:
        // "<id>.png" for the passport image and "<id>-visa.png" for the copied visa photo. No
        // stamp photo was taken, so "<id>-stamp.png" must be absent.
        assertTrue(File(folder, "${saved.id}.png").exists() && File(folder, "${saved.id}-visa.png").exists())
        // personalImagePath is resolved inside the same folder.
        assertTrue(File(folder, saved.personalImagePath!!).exists())
        assertTrue(!File(folder, "${saved.id}-stamp.png").exists())
    }

    @Test
    fun cameraWaitsForPermissionAndSurvivesARecreatedScreen() {
        signIn("mover", "mover123")
        showMovements().onCompleted(1, scan("MRZ-S5", "S5"), null)
        val screen = Robolectric.buildActivity(MovementScanResultActivity::class.java, nextStarted(movements)).setup()
        screen.get().findViewById<FloatingActionButton>(R.id.fab_add_visa_image).performClick()
        // generateSequence calls nextStarted until it returns null, and none of the intents
        // started so far may be an image capture.
        assertTrue(generateSequence { nextStarted(screen.get()) }.none { it.action == MediaStore.ACTION_IMAGE_CAPTURE })
        // Without the permission, the click asks for CAMERA first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen.get()).lastRequestedPermission.requestedPermissions[0])

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        screen.get().findViewById<FloatingActionButton>(R.id.fab_add_visa_image).performClick()
        val camera = nextStarted(screen.get())!!
        // The screen is recreated between starting the camera and receiving its result. The new
        // instance must take the result without failing and show no visa image.
        screen.recreate()
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null)
        assertNull(screen.get().findViewById<ImageView>(R.id.iv_visa).drawable)
    }

    @Test
    fun saveWhileTheScanLoadsDoesNothing() {
        signIn("mover", "mover123")
        showMovements().onCompleted(1, scan("MRZ-S6", "S6"), null)
        // Held only after the scan reached the movements screen, so the result screen is built
        // while its data is still loading; saving then must start nothing.
        holdBackgroundWork()
        val loading = Robolectric.buildActivity(MovementScanResultActivity::class.java, nextStarted(movements)).setup().get()
        shadowOf(loading).clickMenuItem(R.id.action_save)
        assertNull(nextStarted(loading))
    }

    @Test
    fun blankOrKnownMrzEndsTheScan() {
        signIn("mover", "mover123")
        // A blank MRZ ends the scan with scan_error. Scanning "MRZ-S3" after it was stored ends
        // with movement_exists, so the same MRZ is not taken twice.
        assertTrue(scanned(scan(" ", "S2")).isFinishing)
        assertEquals(string(R.string.scan_error), ShadowToast.getTextOfLatestToast())
        store(PassportStatus.NotChecked, "S3")
        assertTrue(scanned(scan("MRZ-S3", "S3")).isFinishing)
        assertEquals(string(R.string.movement_exists), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlineCheckMatchesAPassportOfAnUploadedGroup() {
        // An agent uploaded the group, so the number exists on the server for the movements user's
        // check, and saving keeps the Matched status.
        uploadGroupWith("C100")
        val activity = onlineCheck("C100")
        assertEquals(string(R.string.passport_checked_success), activity.findViewById<TextView>(R.id.tv_check_status).text)
        assertEquals(R.drawable.ic_check_success, shadowOf(activity.findViewById<ImageView>(R.id.iv_passport_status).drawable).createdFromResId)
        shadowOf(activity).clickMenuItem(R.id.action_save)
        waitFor { activity.isFinishing }
        assertEquals(PassportStatus.Matched.value, MovementsRepository().getMovements()[0].status)
    }

    @Test
    fun onlineCheckOfAnotherNumberIsNotMatched() {
        uploadGroupWith("C200")
        // C201 is not in the uploaded group, which holds only C200.
        val activity = onlineCheck("C201")
        assertEquals(string(R.string.passport_check_failed), activity.findViewById<TextView>(R.id.tv_check_status).text)
        assertEquals(string(R.string.passport_not_match), dialogMessage())
        // The negative answer to the not-matched dialog closes the screen.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun onlineCheckWithTheServiceDownIsAnError() {
        signIn("mover", "mover123")
        SharedPrefHelper.setSharedBoolean(app, "movementWorkOnline", true)
        // With the server unreachable, the check shows an error status and a toast instead of a
        // result.
        withServerDown {
            val activity = scanned(scan("MRZ-C300", "C300"))
            assertEquals(string(R.string.passport_check_error), activity.findViewById<TextView>(R.id.tv_check_status).text)
            assertEquals(string(R.string.check_passport_failed), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun checkWithAnUnknownTokenSignsInOnceAndEnds() {
        val before = signIn("mover", "mover123").accessToken
        // The server no longer knows the token, so the check is refused. The app signs in again
        // and stores a new token, yet this check still ends as an error.
        server.forgetTokens()
        SharedPrefHelper.setSharedBoolean(app, "movementWorkOnline", true)
        val activity = scanned(scan("MRZ-C400", "C400"))
        assertEquals(string(R.string.passport_check_error), activity.findViewById<TextView>(R.id.tv_check_status).text)
        assertNotEquals(before, UsersRepository().getLoggedUser()!!.accessToken)
    }

    @Test
    fun checkThatStaysUnauthorisedSignsInOnlyOnce() {
        val token = signIn("mover", "mover123").accessToken
        SharedPrefHelper.setSharedBoolean(app, "movementWorkOnline", true)
        val signIns = AtomicInteger()
        // Started inside withServerDown and stopped in finally, so the port is free again for
        // later tests even when an assertion fails.
        withServerDown {
            // Issues the token at most 5 times, and refuses every other call.
            val refusing = HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0)
            refusing.createContext("/") { exchange ->
                val issued = exchange.requestURI.path == "/token" && signIns.incrementAndGet() <= 5
                val body = if (issued) "{\"access_token\":\"$token\"}".toByteArray() else ByteArray(0)
                exchange.sendResponseHeaders(if (issued) 200 else 401, body.size.toLong())
                exchange.responseBody.write(body)
                exchange.close()
            }
            refusing.start()
            try {
                val activity = scanned(scan("MRZ-C500", "C500"))
                assertEquals(string(R.string.passport_check_error), activity.findViewById<TextView>(R.id.tv_check_status).text)
            } finally {
                refusing.stop(0)
            }
        }
        // Every check is refused, yet sign-in may happen only once, so a second refusal must not
        // lead to another sign-in.
        assertEquals(1, signIns.get())
    }

    @Test
    fun uploadScreenWithNoUserCloses() {
        // No user is signed in, so the upload screen must close itself.
        val activity = Robolectric.buildActivity(MovementsUploadActivity::class.java).setup().get()
        waitFor { activity.isFinishing }
    }

    private fun uploadScreen(): MovementsUploadActivity {
        // Stores a Matched and a NotChecked movement, so the upload tests can show that both go
        // out, not only the matched one.
        controller.setup()
        store(PassportStatus.Matched, "P1")
        store(PassportStatus.NotChecked, "P2")
        // Pause and resume reload the stored movements, so the counter reaches "2" before the
        // upload menu is used.
        controller.pause().resume()
        waitFor { movements.findViewById<TextView>(R.id.tv_counter).text == "2" }
        shadowOf(movements).clickMenuItem(R.id.action_upload)
        val activity = Robolectric.buildActivity(MovementsUploadActivity::class.java, nextStarted(movements)).setup().get()
        activity.fragment<MovementsUploadOtherUserFragment>()
        return activity
    }

    @Test
    fun currentUserUploadsAllMovementsWithImages() {
        signIn("mover", "mover123")
        val activity = uploadScreen()
        val page = activity.fragment<MovementsUploadCurrentUserFragment>().view!!
        assertEquals("mover", page.findViewById<TextView>(R.id.tv_user_name).text)
        page.findViewById<Button>(R.id.btn_upload).performClick()
        assertTrue(uploaded(activity))
        assertEquals(string(R.string.upload_movements_success), ShadowToast.getTextOfLatestToast())
        // The server's last recorded upload must carry the signed-in user, both numbers in storing
        // order under "Movements", and two images. Success clears the local movements.
        val upload = server.movements.last()
        assertEquals("mover", upload.user)
        assertEquals(listOf("P1", "P2"), (upload.json["Movements"] as List<*>).map { (it as Map<*, *>)["passportNumber"] })
        assertEquals(2, upload.images.size)
        assertTrue(MovementsRepository().getMovements().isEmpty())
    }

    @Test
    fun otherUserSignsInThenUploads() {
        signIn("mover", "mover123")
        val activity = uploadScreen()
        val page = activity.fragment<MovementsUploadOtherUserFragment>().view!!
        // Typing the second account's credentials on this page signs in and uploads as that user,
        // although mover signed in first.
        typeLogin(page, "mover2", "mover234")
        assertTrue(uploaded(activity))
        assertEquals("mover2", server.movements.last().user)
    }

    @Test
    fun failedUploadKeepsTheMovements() {
        signIn("mover", "mover123")
        val activity = uploadScreen()
        val page = activity.fragment<MovementsUploadCurrentUserFragment>().view!!
        withServerDown {
            page.findViewById<Button>(R.id.btn_upload).performClick()
            // Nothing is uploaded: the failure toast shows and both stored movements remain.
            assertTrue(!uploaded(activity))
        }
        assertEquals(string(R.string.upload_movements_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(2, MovementsRepository().getMovements().size)
    }
}
