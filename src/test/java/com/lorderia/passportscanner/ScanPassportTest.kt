/*
 * Drives the scan flow end to end under Robolectric. Each test builds a group editor for a stored
 * group that already holds passport P100. It feeds a made-up reader result into the editor's
 * completion callback and opens the result screen from the intent the editor starts. The result
 * screen then shows, rejects or crops the scan. Saving writes the passport and its two images into
 * the group, and replaying the result to the editor refreshes its count.
 */
package com.lorderia.passportscanner

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lorderia.passportscanner.activities.passportScanner.GroupEditorActivity
import com.lorderia.passportscanner.activities.passportScanner.ScanResultActivity
import com.lorderia.passportscanner.data.repositories.PassportsRepository
import com.lorderia.passportscanner.utils.PassportApp
import com.ralnevio.documentreader.api.DocumentReader
import com.ralnevio.documentreader.api.results.DocumentReaderResults
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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

@RunWith(RobolectricTestRunner::class)
class ScanPassportTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test stores its own group named Hajj 1
     * with one passport, P100, before the editor is built for it.
     */
    private val groupId = storeGroup("Hajj 1", "P100")
    private val editor: GroupEditorActivity = Robolectric.buildActivity(GroupEditorActivity::class.java,
        Intent(app, GroupEditorActivity::class.java).putExtra("groupId", groupId)).setup().get()

    /** Hands the scan to the editor as the reader does, then opens the result screen it starts. */
    private fun scanned(results: DocumentReaderResults): Pair<Intent, ScanResultActivity> {
        // The adapter appears only once the editor has loaded the group, so the scan is not handed
        // over before then.
        waitFor { editor.findViewById<RecyclerView>(R.id.rv_passports).adapter != null }
        editor.onCompleted(1, results, null)
        val intent = nextStarted(editor)!!
        assertEquals(ScanResultActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(ScanResultActivity::class.java, intent).setup().get()
        // Either outcome ends the wait: rejected scans finish the screen, and accepted ones reveal
        // the data view.
        waitFor { activity.isFinishing || activity.findViewById<View>(R.id.vData).visibility == View.VISIBLE }
        return intent to activity
    }

    @Test
    fun scannedPassportIsSavedIntoTheGroup() {
        editor.findViewById<FloatingActionButton>(R.id.fab).performClick()
        assertTrue(!DocumentReader.Instance().documentReaderIsReady && PassportApp.license != null)

        val (intent, activity) = scanned(scan("P<MRZ200", "P200"))
        assertEquals("JOHN PAUL SMITH M", activity.findViewById<TextView>(R.id.tv_full_name).text)
        assertEquals("P<MRZ200", activity.findViewById<TextView>(R.id.tv_mrz).text)
        assertEquals("P200", activity.findViewById<TextView>(R.id.tv_passport_number).text)
        shadowOf(activity).clickMenuItem(R.id.action_save)
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        // single fails unless exactly one approved passport in the group has number P200; its id
        // names both image files.
        val saved = PassportsRepository(app).getApprovedPassports(groupId).single { it.DocumentNumber == "P200" }
        val folder = app.getDir("passports", 0)
        assertTrue(File(folder, "${saved.id}-full.png").exists() && File(folder, "${saved.id}-portrait.png").exists())
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, null)
        // Replaying the OK result makes the editor reload; the count is 2, the stored P100 plus
        // the new P200.
        waitFor { editor.findViewById<TextView>(R.id.tv_passports_count).text == "2" }
    }


    @Test
    fun blankOrKnownMrzEndsTheScan() {
        assertTrue(scanned(scan("  ", "P300")).second.isFinishing)
        assertEquals(string(R.string.scan_error), ShadowToast.getTextOfLatestToast())
        // storeGroup saved P100 with MRZ "MRZ-P100", so this scan repeats an MRZ the group already
        // holds.
        assertTrue(scanned(scan("MRZ-P100", "P100")).second.isFinishing)
        assertEquals(string(R.string.passport_exists), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scanMissingNamePartsShowsTheOthers() {
        // Drops the fields that scan filled with PAUL and SMITH; the remaining parts, JOHN and M,
        // still join with a single space.
        val (_, activity) = scanned(scan("P<MRZ500", "P500").apply { textFields.remove(146); textFields.remove(126) })
        assertEquals("JOHN M", activity.findViewById<TextView>(R.id.tv_full_name).text)
    }

    @Test
    fun withoutAPortraitTheCropScreenMakesOne() {
        val (_, activity) = scanned(scan("P<MRZ400", "P400", portrait = false))
        val crop = nextStarted(activity)!!
        assertEquals(UCropActivity::class.java.name, crop.component!!.className)

        // Saving before a portrait exists is refused with a dialog instead of closing the screen.
        shadowOf(activity).clickMenuItem(R.id.action_save)
        assertEquals(string(R.string.please_create_portrait_image), dialogMessage())

        val cropped = File(app.cacheDir, "portrait.png")
        FileOutputStream(cropped).use { bitmap().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        // Returns the crop screen's result as UCrop does, with the output file's URI under
        // EXTRA_OUTPUT_URI.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)))
        waitFor { activity.findViewById<ImageView>(R.id.iv_portrait).drawable != null }
        assertNotNull(activity.findViewById<ImageView>(R.id.iv_full_image).drawable)
    }
}
