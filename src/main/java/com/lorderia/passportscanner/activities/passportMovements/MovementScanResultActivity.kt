/*
 * Shows a passport scan for recording a movement, lets the user add ticket, visa and stamp photos,
 * and saves it all. onCreate starts LoadDataAsync, which reads the scan from PassportApp.results
 * off the main thread. It rejects a blank or already recorded MRZ, fills the views, and opens a
 * square crop when the scan has no portrait. In online mode CheckPassportStatusAsync then sends
 * the document number to the web service and sets passportStatus. The save menu runs
 * SaveMovementAsync, which takes the bitmaps from the views, reads the text again from the scan,
 * and stores it all with the photo files and the current status.
 */
package com.lorderia.passportscanner.activities.passportMovements

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.activities.BaseActivity
import com.lorderia.passportscanner.data.entities.Movement
import com.lorderia.passportscanner.data.repositories.MovementsRepository
import com.lorderia.passportscanner.data.repositories.UsersRepository
import com.lorderia.passportscanner.data.viewModels.ServiceResult
import com.lorderia.passportscanner.helpers.DialogsHelper
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.helpers.GeneralUtils
import com.lorderia.passportscanner.helpers.GsonHelper
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.lorderia.passportscanner.helpers.PermissionsHelper
import com.lorderia.passportscanner.helpers.SharedPrefHelper
import com.lorderia.passportscanner.helpers.WebServiceHelper
import com.lorderia.passportscanner.utils.Constants
import com.lorderia.passportscanner.utils.Constants.PassportStatus
import com.lorderia.passportscanner.utils.PassportApp
import com.lorderia.passportscanner.webServices.requests.CheckPassportRequest
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.yalantis.ucrop.UCrop

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

/**
 * The nested task classes hold this activity only through a WeakReference and check isFinishing
 * before using it, so a task that outlives the screen returns without touching views. The fields
 * below are the state those tasks share with the activity.
 */
class MovementScanResultActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set only by LoadDataAsync, and only when the scan has no portrait image. It points at a temp
     * file holding the full page image, which the crop both reads and overwrites.
     */
    private var portraitUri: Uri? = null
    /**
     * Output file of the most recent camera launch, shared by all three photo buttons.
     * onActivityResult copies it into the field that matches the request code that came back.
     */
    var file: File? = null
    /**
     * Each photo file stays null until a capture for its slot returns RESULT_OK with a non-empty
     * file. The repository receives them as they are, nulls included.
     */
    var visaFile: File? = null
    var stampFile: File? = null
    var ticketFile: File? = null
    /**
     * Changed only by CheckPassportStatusAsync. Saving before that check ends, or with online mode
     * off, stores NotChecked.
     */
    private var passportStatus = Constants.PassportStatus.NotChecked

    override fun onCreate(savedInstanceState: Bundle?) {
        LanguageHelper().initLanguage(this)
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

        Log.v("Movements", "Demo")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movement_scan_result)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.title_activity_scan_result)
        }

        // Each button maps to its own request code in onClick, and that code decides which image
        // view and file field a capture fills.
        findViewById<FloatingActionButton>(R.id.fab_add_stamp_image).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.fab_add_ticket_image).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.fab_add_visa_image).setOnClickListener(this)

        // The data views stay hidden behind the loading card until this task returns
        // RESULT_PASSPORTS_OK. PassportApp.results must already hold a scan; if it is null, a !!
        // throws and the task ends in the error toast and finish().
        LoadDataAsync(this).execute()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_movements_scan, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up finishes without setResult, so the caller gets the default RESULT_CANCELED.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        } else if (item.itemId == R.id.action_save) {
            // The portrait view is filled either directly by LoadDataAsync or by Glide from the
            // crop result, so an empty view means the crop was cancelled or has not delivered yet.
            if (findViewById<ImageView>(R.id.iv_portrait).drawable != null)
                saveMovement()
            else if (portraitUri != null) {
                val options = UCrop.Options()
                options.setHideBottomControls(true)
                options.setToolbarTitle(getString(R.string.portrait_image))
                // Save needs a portrait. If none is shown yet, this reopens the square crop on
                // portraitUri instead of saving; while the scan still loads there is none to crop.
                // Input and output are the same Uri, so the crop overwrites the temp file.
                UCrop.of(portraitUri!!, portraitUri!!)
                    .withOptions(options)
                    .withAspectRatio(1f, 1f)
                    .withMaxResultSize(200, 200)
                    .start(this)
            }

            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun saveMovement() {
        // The activity finishes with RESULT_OK only if the repository returns a movement.
        SaveMovementAsync(this).execute()
    }

    override fun onClick(view: View?) {
        // A view with any other id falls through the when and does nothing.
        when (view?.id) {
            R.id.fab_add_ticket_image -> captureImageFromCamera(Constants.REQUEST_TICKET_IMAGE)

            R.id.fab_add_visa_image -> captureImageFromCamera(Constants.REQUEST_VISA_IMAGE)

            R.id.fab_add_stamp_image -> captureImageFromCamera(Constants.REQUEST_STAMP_IMAGE)
        }
    }

    private fun captureImageFromCamera(requestCode: Int) {
        val permissionsList = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // Missing permissions end here with no camera launch: they are asked for, so the next
        // tap can capture, or, when refused for good, a toast says so.
        if (!PermissionsHelper.isPermissionsGranted(this, permissionsList)) {
            // Permission is not granted
            if (PermissionsHelper.shouldAskForPermission(this, permissionsList))
                PermissionsHelper.askForPermissions(this, permissionsList)
            else {
                DialogsHelper.showToast(this, getString(R.string.please_enable_camera_media_permission))
            }
            return
        }
        // create Intent to take a picture and return control to the calling application
        val pictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // The file is created before the camera starts and kept in the field, because the camera
        // result carries no path. If it is null, the intent gets no EXTRA_OUTPUT and the camera
        // still opens, but onActivityResult drops the capture because file is null.
        file = GeneralUtils.getOutputMediaFile(this, Constants.MEDIA_TYPE_IMAGE, Constants.GALLERY_FOLDER)
        if (file != null) {
            val photoUri = Uri.fromFile(file)
            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri) // set the image file name
        }

        // start the image capture Intent
        startActivityForResult(pictureIntent, requestCode)
    }

    /**
     * There are two routes here. The crop result fills the portrait view, and every other request
     * code is treated as a camera return for one of the three photo slots.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == UCrop.REQUEST_CROP) {
            // A cancelled crop leaves the portrait view empty, so the save menu reopens the crop
            // on the same Uri.
            if (resultCode == Activity.RESULT_OK && data != null) {
                val resultUri = UCrop.getOutput(data)
                // Glide loads the cropped file asynchronously, so the view can still be empty for
                // a moment after this returns.
                Glide.with(this).load(resultUri).into(findViewById<ImageView>(R.id.iv_portrait))
            }
        } else {
            // The file field is null when no output file could be made or the screen was
            // recreated while the camera was open.
            val length = file?.length()
            val path = file?.absolutePath
            Log.v("Image", path + length)
            if (resultCode == Activity.RESULT_OK) {
                // The length check skips a capture whose output file is still empty. decodeFile
                // returns null for a file it cannot decode; that clears the view, but the file is
                // still kept for saving.
                if (file != null && file!!.length() > 0) {
                    val bitmap = BitmapFactory.decodeFile(path)
                    // Request codes other than the three photo codes fall through with no effect.
                    // A second capture for the same slot replaces the earlier file in that slot.
                    when (requestCode) {
                        Constants.REQUEST_TICKET_IMAGE -> {
                            findViewById<ImageView>(R.id.iv_ticket).setImageBitmap(bitmap)
                            ticketFile = file
                        }

                        Constants.REQUEST_VISA_IMAGE -> {
                            findViewById<ImageView>(R.id.iv_visa).setImageBitmap(bitmap)
                            visaFile = file
                        }

                        Constants.REQUEST_STAMP_IMAGE -> {
                            findViewById<ImageView>(R.id.iv_stamp).setImageBitmap(bitmap)
                            stampFile = file

                        }
                    }
                }
            }
        }
    }

    /**
     * Called only from CheckPassportStatusAsync.onPostExecute, after it has set passportStatus. It
     * replaces the spinner with an icon and a text for that status.
     */
    private fun updateStatus() {
        findViewById<ProgressBar>(R.id.pb_check_status).visibility = View.GONE
        // The caller always sets one of the three handled states first, so it never reaches the
        // empty else branch for NotChecked.
        when (passportStatus) {
            PassportStatus.Matched -> {
                findViewById<ImageView>(R.id.iv_passport_status).setImageDrawable(resources.getDrawable(R.drawable.ic_check_success))
                findViewById<TextView>(R.id.tv_check_status).setText(R.string.passport_checked_success)
            }

            PassportStatus.NotMatched -> {
                findViewById<ImageView>(R.id.iv_passport_status).setImageDrawable(resources.getDrawable(R.drawable.ic_check_fail))
                findViewById<TextView>(R.id.tv_check_status).setText(R.string.passport_check_failed)
                // The dialog buttons dismiss it on click. Yes only closes the dialog and leaves
                // the screen open, so the movement can still be saved as NotMatched. No finishes
                // the activity without saving.
                val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                        }

                        DialogInterface.BUTTON_NEGATIVE -> {
                            dialog.dismiss()
                            finish()
                        }
                    }
                }

                AlertDialog.Builder(this).setMessage(R.string.passport_not_match)
                    .setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener).show()
            }

            PassportStatus.ErrorChecking -> {
                findViewById<ImageView>(R.id.iv_passport_status).setImageDrawable(resources.getDrawable(R.drawable.ic_check_fail))
                findViewById<TextView>(R.id.tv_check_status).setText(R.string.passport_check_error)
            }

            else -> {
            }
        }
        findViewById<ImageView>(R.id.iv_passport_status).visibility = View.VISIBLE

    }

    /**
     * Reads the scan off the main thread and hands the text and images to onPostExecute through
     * its own fields. AsyncTask makes these fields visible to the main thread before onPostExecute
     * runs.
     */
    class LoadDataAsync(activity: MovementScanResultActivity) : AsyncTask<Void, Void, Int?>() {
        internal var mrz = ""
        internal var fullName = ""
        private var documentNumber = ""
        private val mActivity: WeakReference<MovementScanResultActivity> = WeakReference(activity)
        /**
         * image is the full page graphic. portrait stays null when the scan has no portrait
         * graphic, and that null tells onPostExecute to open the crop.
         */
        private var image: Bitmap? = null
        private var portrait: Bitmap? = null

        /**
         * Result codes read by onPostExecute: RESULT_PASSPORTS_ERROR for a gone or finishing
         * activity or any exception, RESULT_PASSPORTS_SCAN_ERROR for a blank MRZ,
         * RESULT_PASSPORT_EXISTS when a movement with this MRZ already exists, and
         * RESULT_PASSPORTS_OK when the fields are ready to show.
         */
        override fun doInBackground(vararg params: Void): Int? {
            return try {
                // The try wraps everything, so a null PassportApp.results or any failing !!
                // becomes RESULT_PASSPORTS_ERROR.
                val scanResultActivity = mActivity.get()
                if (scanResultActivity == null || scanResultActivity.isFinishing)
                    return Constants.RESULT_PASSPORTS_ERROR

                // visual field 51 holds the MRZ strings
                mrz = PassportApp.results!!.getTextFieldValueByType(51) ?: ""
                // Trimming every character <= ' ' treats a value made only of spaces or control
                // characters as blank.
                if (mrz.trim { it <= ' ' }.isEmpty())
                    return Constants.RESULT_PASSPORTS_SCAN_ERROR

                // The duplicate check runs before the name is built or any image is written, so an
                // existing movement ends the task without creating a temp file.
                val exists = MovementsRepository().isMovementExists(mrz)!!
                if (exists) {
                    Constants.RESULT_PASSPORT_EXISTS
                } else {
                    // Templates print a missing field as "null". Removing "null " drops each
                    // missing field that has a space after it: null, "JOHN", null, "DOE" gives
                    // "null JOHN null DOE", then "JOHN DOE". The last field has no space after it,
                    // so a missing last field is dropped as " null" at the end.
                    fullName = "${PassportApp.results!!.getTextFieldValueByType(9)} ${PassportApp.results!!.getTextFieldValueByType(
                        146
                    )} ${PassportApp.results!!.getTextFieldValueByType(126)} ${PassportApp.results!!.getTextFieldValueByType(
                        8
                    )}".replace("null ", "").removeSuffix(" null")
                    // visual field 2 holds the document number
                    documentNumber =
                        PassportApp.results!!.getTextFieldValueByType(2)!!

                    // If the full image is null and there is no portrait either, image!! below
                    // throws and the task returns RESULT_PASSPORTS_ERROR.
                    image = PassportApp.results!!.getGraphicFieldImageByType(207)
                    portrait = null
                    if (PassportApp.results!!.getGraphicFieldImageByType(201) != null)
                        portrait = PassportApp.results!!.getGraphicFieldImageByType(201)
                    else {
                        // The full page image is written as JPEG at quality 75 into a temp file in
                        // cacheDir, to serve as crop input. Its Uri is stored on the activity from
                        // this background thread and read later on the main thread by
                        // onPostExecute and the save menu.
                        val file = File.createTempFile("prefix", "png", scanResultActivity.cacheDir)
                        FileOutputStream(file).use { image!!.compress(Bitmap.CompressFormat.JPEG, 75, it) }
                        scanResultActivity.portraitUri = Uri.fromFile(file)
                    }
                    Constants.RESULT_PASSPORTS_OK
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Constants.RESULT_PASSPORTS_ERROR
            }
        }

        override fun onPostExecute(result: Int?) {
            super.onPostExecute(result)
            try {
                val scanResultActivity = mActivity.get()
                // If the activity is gone or finishing, the result is dropped with no toast and no
                // finish().
                if (scanResultActivity == null || scanResultActivity.isFinishing)
                    return

                when {
                    // Every result except RESULT_PASSPORTS_OK ends with a message and finish().
                    // RESULT_PASSPORTS_OK fills the views, hides the loading card and starts the
                    // status check.
                    result != null && result == Constants.RESULT_PASSPORTS_ERROR -> {
                        DialogsHelper.showToast(scanResultActivity, scanResultActivity.getString(R.string.unexpected_error))
                        scanResultActivity.finish()
                        return
                    }

                    result != null && result == Constants.RESULT_PASSPORT_EXISTS -> {
                        Toast.makeText(scanResultActivity, R.string.movement_exists, Toast.LENGTH_LONG).show()
                        scanResultActivity.finish()
                        return
                    }

                    result != null && result == Constants.RESULT_PASSPORTS_SCAN_ERROR -> {
                        Toast.makeText(scanResultActivity, R.string.scan_error, Toast.LENGTH_LONG).show()
                        scanResultActivity.finish()
                        return
                    }

                    result != null && result == Constants.RESULT_PASSPORTS_OK -> {
                        scanResultActivity.findViewById<TextView>(R.id.tv_full_name).text = fullName
                        scanResultActivity.findViewById<TextView>(R.id.tv_mrz).text = mrz
                        scanResultActivity.findViewById<TextView>(R.id.tv_passport_number).text = documentNumber
                        scanResultActivity.findViewById<ImageView>(R.id.iv_full_image).setImageBitmap(image)
                        // With no portrait graphic, the crop opens at once and its result arrives
                        // in onActivityResult under UCrop.REQUEST_CROP. portraitUri is non-null
                        // here because doInBackground set it on the same path.
                        if (portrait != null)
                            scanResultActivity.findViewById<ImageView>(R.id.iv_portrait).setImageBitmap(portrait)
                        else {
                            val options = UCrop.Options()
                            options.setHideBottomControls(true)
                            options.setToolbarTitle(scanResultActivity.getString(R.string.portrait_image))
                            UCrop.of(scanResultActivity.portraitUri!!, scanResultActivity.portraitUri!!)
                                .withOptions(options)
                                .withAspectRatio(1f, 1f)
                                .withMaxResultSize(200, 200)
                                .start(scanResultActivity)
                        }

                        // Only this path hides the loading card; every other result finishes the
                        // activity instead.
                        scanResultActivity.findViewById<CardView>(R.id.vLoading).visibility =
                                View.GONE
                        scanResultActivity.findViewById<LinearLayout>(R.id.vData).visibility =
                                View.VISIBLE

                        // With online mode off, the check never runs. passportStatus stays
                        // NotChecked, updateStatus is not called, and the status icon keeps its
                        // layout state.
                        if (SharedPrefHelper.getSharedBoolean(scanResultActivity, Constants.MOVEMENTS_WORK_ONLINE))
                            CheckPassportStatusAsync(scanResultActivity, documentNumber).execute()
                        else {
                            scanResultActivity.findViewById<ProgressBar>(R.id.pb_check_status).visibility =
                                    View.GONE
                            scanResultActivity.findViewById<TextView>(R.id.tv_check_status)
                                .setText(R.string.not_checked)
                        }
                    }
                }

            } catch (ex: Exception) {
                // An exception here is only printed. If it happens before the loading card is
                // hidden, the screen stays on the loading card.
                ex.printStackTrace()
            }
        }
    }

    /**
     * Sends the document number to the web service and maps the reply to passportStatus. It is
     * started only by LoadDataAsync, after a successful load in online mode.
     */
    class CheckPassportStatusAsync(context: MovementScanResultActivity, private val mPassportNumber: String) :
        AsyncTask<Void, Void, ServiceResult>() {
        private val activityReference: WeakReference<MovementScanResultActivity> = WeakReference(context)

        override fun doInBackground(vararg params: Void): ServiceResult? {
            return try {
                var checkResult: ServiceResult? = null
                val scanResultActivity = activityReference.get()
                // When the activity is gone, checkResult stays null and is returned. onPostExecute
                // then finds no activity and does nothing.
                if (scanResultActivity != null && !scanResultActivity.isFinishing) {
                    val user = UsersRepository().getLoggedUser()
                    // A missing logged user or access token makes a !! throw. The exception is
                    // logged and the task returns null, which onPostExecute shows as
                    // ErrorChecking.
                    val request = CheckPassportRequest.newInstance(
                        Constants.HttpMethods.Post,
                        user!!.accessToken!!,
                        mPassportNumber,
                        user.accessToken!!
                    )
                    checkResult = WebServiceHelper().doPost(request, false, scanResultActivity, "All")
                }
                checkResult
            } catch (ex: Exception) {
                FirebaseErrorEventLog.saveEventLog(ex)
                null
            }
        }

        override fun onProgressUpdate(vararg values: Void?) {
            super.onProgressUpdate(*values)
        }

        override fun onPostExecute(serviceResult: ServiceResult?) {
            super.onPostExecute(serviceResult)
            val scanResultActivity = activityReference.get()
            if (scanResultActivity != null && !scanResultActivity.isFinishing) {
                // Only code 200 counts as an answer. Its result string is parsed as a JSON
                // boolean, so "true" gives Matched and "false" gives NotMatched. Any other code,
                // or a null result, gives ErrorChecking plus a toast.
                if (serviceResult != null && serviceResult.code == 200)
                    scanResultActivity.passportStatus = if (GsonHelper.gson
                            .fromJson(serviceResult.result, Boolean::class.java)
                    )
                        PassportStatus.Matched
                    else
                        PassportStatus.NotMatched
                else {
                    scanResultActivity.passportStatus = PassportStatus.ErrorChecking
                    DialogsHelper.showToast(
                        scanResultActivity,
                        scanResultActivity.getString(R.string.check_passport_failed)
                    )
                }
                // While the activity is still there, updateStatus runs for every outcome, so the
                // spinner is always replaced.
                scanResultActivity.updateStatus()
            }
        }
    }

    /**
     * Reads the bitmaps from the views on the main thread in onPreExecute, because doInBackground
     * must not touch views, then saves on the background thread.
     */
    private class SaveMovementAsync(activity: MovementScanResultActivity) : AsyncTask<Void, Void, Movement?>() {
        private val activityReference: WeakReference<MovementScanResultActivity> = WeakReference(activity)
        private var mFullImage: Bitmap? = null
        private var mPortraitImage: Bitmap? = null

        override fun onPreExecute() {
            super.onPreExecute()
            val scanResultActivity = activityReference.get()
            if (scanResultActivity != null && !scanResultActivity.isFinishing) {
                // Both views must hold a BitmapDrawable. If the activity is finishing, the bitmap
                // fields stay null, and doInBackground then returns null as well.
                mFullImage = (scanResultActivity.findViewById<ImageView>(R.id.iv_full_image).drawable as BitmapDrawable).bitmap
                mPortraitImage = (scanResultActivity.findViewById<ImageView>(R.id.iv_portrait).drawable as BitmapDrawable).bitmap
            }
        }

        override fun doInBackground(vararg params: Void?): Movement? {
            try {
                val scanResultActivity = activityReference.get()
                if (scanResultActivity != null && !scanResultActivity.isFinishing) {
                    // The text fields are read again from PassportApp.results rather than from the
                    // views, using the same fullName formula as LoadDataAsync. The two formulas
                    // must change together, or the saved name will differ from the one shown.
                    val mrz = PassportApp.results!!.getTextFieldValueByType(51)
                    val fullName =
                        "${PassportApp.results!!.getTextFieldValueByType(9)} ${PassportApp.results!!.getTextFieldValueByType(
                            146
                        )} ${PassportApp.results!!.getTextFieldValueByType(126)} ${PassportApp.results!!.getTextFieldValueByType(
                            8
                        )}".replace("null ", "").removeSuffix(" null")
                    val documentNumber =
                        PassportApp.results!!.getTextFieldValueByType(2)

                    // A null mrz, documentNumber or bitmap makes a !! throw; the exception is
                    // logged and null is returned, which shows the error toast. The photo files
                    // may be null, and passportStatus is saved as it stands at this moment.
                    return MovementsRepository().saveMovement(
                        scanResultActivity,
                        mrz!!,
                        fullName,
                        documentNumber!!,
                        mFullImage!!,
                        mPortraitImage!!,
                        scanResultActivity.visaFile,
                        scanResultActivity.stampFile,
                        scanResultActivity.ticketFile,
                        scanResultActivity.passportStatus
                    )
                }
            } catch (ex: Exception) {
                FirebaseErrorEventLog.saveEventLog(ex)
            }
            return null
        }

        override fun onPostExecute(result: Movement?) {
            val scanResultActivity = activityReference.get()
            // The result is set and the activity finished only on a non-null movement. On failure
            // the screen stays open with an error message.
            if (scanResultActivity != null && !scanResultActivity.isFinishing && null != result) {
                // RESULT_OK tells the caller that a movement was stored.
                scanResultActivity.setResult(Activity.RESULT_OK)
                scanResultActivity.finish()
            } else if (scanResultActivity != null && !scanResultActivity.isFinishing) {
                DialogsHelper.showToast(scanResultActivity, scanResultActivity.getString(R.string.unexpected_error))
            }
        }
    }
}
