/*
 * Shows the text fields and images of a scanned document taken from the shared
 * PassportApp.results, lets the user crop a portrait, and saves the record under a group id.
 * onCreate checks that results exist and that the intent carries an "Id" extra, then starts
 * LoadDataAsync, which reads the fields off the UI thread and either fills the views or closes the
 * screen with a message. When the scan has no portrait, the document image is written to a cache
 * file whose Uri goes into portraitUri, and UCrop crops that same file; onActivityResult loads the
 * crop into the portrait view. Saving needs a portrait in that view and runs SavePassportAsync,
 * which takes both bitmaps from the views, stores them through PassportsRepository and returns
 * RESULT_OK to the caller.
 */
package com.lorderia.passportscanner.activities.passportScanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.activities.BaseActivity
import com.lorderia.passportscanner.data.entities.Passport
import com.lorderia.passportscanner.data.repositories.PassportsRepository
import com.lorderia.passportscanner.helpers.DialogsHelper
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.helpers.LanguageHelper
import com.lorderia.passportscanner.utils.Constants
import com.lorderia.passportscanner.utils.PassportApp
import com.yalantis.ucrop.UCrop

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

class ScanResultActivity : BaseActivity() {

    /**
     * Group id from the "Id" extra, set only in onCreate's success branch; LoadDataAsync and
     * savePassport read it with !!, so both depend on onCreate having run that branch.
     */
    private var mGroupId: String? = null

    /**
     * Cache-file Uri written by LoadDataAsync or UpdateProtraitAsync on the background thread and
     * read in their onPostExecute as both source and destination of the crop, so the cropped
     * result replaces the file's contents.
     */
    private var portraitUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // LanguageHelper runs before super.onCreate and setContentView, so whatever it sets is in
        // place before the layout and the title string load.
        LanguageHelper().initLanguage(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_result)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle(R.string.title_activity_scan_result)
        }

        // Without shared results or the "Id" extra there is nothing to show or save, so the screen
        // closes at once; every later task dereferences PassportApp.results with !!.
        if (PassportApp.results == null || intent == null || !intent.hasExtra("Id")) {
            val errorMessage = getString(R.string.unexpected_error)
            DialogsHelper.showToast(this, errorMessage)
            finish()

        } else {
            mGroupId = intent.getStringExtra("Id")
            // The task holds the activity only weakly, so it does nothing if the activity is gone
            // or finishing when it runs.
            LoadDataAsync(this).execute()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_scan_result, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the screen, the update item redoes the temp-file-and-crop step, and save
        // first checks that a portrait exists.
        when {
            item.itemId == android.R.id.home -> {
                finish()
                return true
            }
            item.itemId == R.id.action_update_portrait -> {
                UpdateProtraitAsync(this).execute()
                return true
            }
            item.itemId == R.id.action_save -> {
                savePassport()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Reads the scan results in the background and shows them on screen.
     */
    class LoadDataAsync(activity: ScanResultActivity) : AsyncTask<Void, Void, Int>() {

        /**
         * These fields are written by doInBackground and read only in onPostExecute, which
         * AsyncTask runs afterwards on the UI thread.
         */
        internal var fullName: String? = null

        internal var mrz: String? = null

        private var documentNumber: String? = null

        private var image: Bitmap? = null

        private var portrait: Bitmap? = null

        /**
         * Weak so the task does not keep a closed activity alive; both steps re-check it for null
         * and isFinishing.
         */
        private val mActivity: WeakReference<ScanResultActivity> = WeakReference(activity)

        /**
         * Result codes consumed by onPostExecute: RESULT_PASSPORTS_SCAN_ERROR means the mrz value
         * is missing or blank, RESULT_PASSPORT_EXISTS means a duplicate, RESULT_PASSPORTS_OK means
         * success, and RESULT_PASSPORTS_ERROR means any exception or a gone activity.
         */
        override fun doInBackground(vararg voids: Void): Int? {
            try {
                val activity = mActivity.get()
                if (activity != null && !activity.isFinishing) {

                    mrz = PassportApp.results!!.getTextFieldValueByType(51)

                    // Stop if the MRZ text is missing or blank
                    if (mrz == null || mrz!!.trim { it <= ' ' }.isEmpty()) {
                        return Constants.RESULT_PASSPORTS_SCAN_ERROR
                    }

                    // A null answer from the repository throws here, and the catch turns that into
                    // RESULT_PASSPORTS_ERROR.
                    val passportExists = PassportsRepository(activity).isPassportExists(activity.mGroupId!!, mrz!!)!!

                    if (passportExists) {
                        return Constants.RESULT_PASSPORT_EXISTS
                    }
                    var fName = PassportApp.results!!.getTextFieldValueByType(9)
                    val tName = PassportApp.results!!.getTextFieldValueByType(146)?.toString()
                    val tCpName = PassportApp.results!!.getTextFieldValueByType(126)?.toString()
                    val tGenderName = PassportApp.results!!.getTextFieldValueByType(8)
                    fName = "$fName $tName $tCpName $tGenderName"
                    // A null field becomes the text "null" in the template, so "null " and a last
                    // " null" are stripped: with fName null, tName "A", tCpName "B" and
                    // tGenderName "M", "null A B M" becomes "A B M".
                    fullName = fName.replace("null ", "").removeSuffix(" null")
                    documentNumber = PassportApp.results!!.getTextFieldValueByType(2)
                    image = PassportApp.results!!.getGraphicFieldImageByType(207)
                    portrait = null
                    // When there is no portrait at 201, the image from 207 is written out and the
                    // user crops a portrait from it once loading ends; a null image throws and
                    // ends as RESULT_PASSPORTS_ERROR.
                    if (PassportApp.results!!.getGraphicFieldImageByType(201) != null) {
                        portrait = PassportApp.results!!.getGraphicFieldImageByType(201)
                    } else {
                        // Save the document image to a temp file so a portrait can be cropped from it
                        val file = File.createTempFile("prefix", "png", activity.cacheDir)
                        // use closes the stream even if compress throws; the bitmap is written as
                        // JPEG at quality 75.
                        FileOutputStream(file).use { image!!.compress(Bitmap.CompressFormat.JPEG, 75, it) }
                        // Set on the background thread and read by onPostExecute on the UI thread
                        // when it opens the cropper.
                        activity.portraitUri = Uri.fromFile(file)
                    }
                    return Constants.RESULT_PASSPORTS_OK
                }

            } catch (e: Exception) {
                e.printStackTrace()
                return Constants.RESULT_PASSPORTS_ERROR
            }

            // Reached only when the activity is gone or finishing; onPostExecute then does
            // nothing, because it re-checks the same condition.
            return Constants.RESULT_PASSPORTS_ERROR
        }

        override fun onPostExecute(result: Int?) {
            super.onPostExecute(result)
            try {
                val activity = mActivity.get()
                if (activity != null && !activity.isFinishing) {
                    // Each error code shows a message and closes the screen; a code matching none
                    // of the four branches leaves the loading card showing.
                    if (result != null && result == Constants.RESULT_PASSPORTS_SCAN_ERROR) {
                        val errorMessage = activity.getString(R.string.scan_error)
                        val toast = Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG)
                        toast.show()

                        activity.finish()
                    } else if (result != null && result == Constants.RESULT_PASSPORT_EXISTS) {
                        val errorMessage = activity.getString(R.string.passport_exists)
                        val toast = Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG)
                        toast.show()

                        activity.finish()
                    } else if (result != null && result == Constants.RESULT_PASSPORTS_OK) {
                        activity.findViewById<TextView>(R.id.tv_full_name).text = fullName
                        activity.findViewById<TextView>(R.id.tv_mrz).text = mrz
                        activity.findViewById<TextView>(R.id.tv_passport_number).text = documentNumber
                        activity.findViewById<ImageView>(R.id.iv_full_image).setImageBitmap(image)
                        if (portrait != null) {
                            activity.findViewById<ImageView>(R.id.iv_portrait).setImageBitmap(portrait)
                        } else {
                            // Crop portrait image
                            val options = UCrop.Options()
                            options.setHideBottomControls(true)
                            options.setToolbarTitle(activity.getString(R.string.portrait_image))

                            // Output is square and at most 200 by 200 pixels, written over the
                            // cached document image; the result comes back to onActivityResult
                            // with UCrop.REQUEST_CROP.
                            UCrop.of(activity.portraitUri!!, activity.portraitUri!!).withOptions(options).withAspectRatio(1.0f, 1.0f).withMaxResultSize(200, 200).start(activity)
                        }

                        // The loading card is swapped for the data only on RESULT_PASSPORTS_OK; every other code
                        // finishes the activity.
                        activity.findViewById<CardView>(R.id.vLoading).visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.vData).visibility = View.VISIBLE
                    } else if (result != null && result == Constants.RESULT_PASSPORTS_ERROR) {
                        val errorMessage = activity.getString(R.string.unexpected_error)
                        DialogsHelper.showToast(activity, errorMessage)
                        activity.finish()
                    }

                }
            } catch (e: Exception) {
                // Exceptions from view lookups are only printed, and the screen stays as it was.
                e.printStackTrace()
            }

        }
    }

    /**
     * Saves the document image to a temp file and opens the portrait cropper on it.
     */
    class UpdateProtraitAsync(activity: ScanResultActivity) : AsyncTask<Void, Void, Boolean>() {

        private val mActivity: WeakReference<ScanResultActivity> = WeakReference(activity)

        /**
         * Returns true only after the file is written; any exception is logged through
         * FirebaseErrorEventLog and gives false, so no cropper opens.
         */
        override fun doInBackground(vararg voids: Void): Boolean? {
            val activity = mActivity.get()
            if (activity != null && !activity.isFinishing) {
                try {
                    // Unlike LoadDataAsync, there is no !! here; a null image throws inside the
                    // try, and the task returns false.
                    val image = PassportApp.results!!.getGraphicFieldImageByType(207)

                    // Save the document image to a temp file so a portrait can be cropped from it
                    val file = File.createTempFile("prefix", "png", activity.cacheDir)
                    FileOutputStream(file).use { image.compress(Bitmap.CompressFormat.JPEG, 75, it) }
                    activity.portraitUri = Uri.fromFile(file)
                    return true
                } catch (e: Exception) {
                    FirebaseErrorEventLog.saveEventLog(e)
                }

            }
            return false
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)

            val activity = mActivity.get()
            if (activity != null && !activity.isFinishing) {
                // Not null here, since doInBackground only returns true or false.
                if (aBoolean!!) {
                    // Crop portrait image
                    val options = UCrop.Options()
                    options.setHideBottomControls(true)
                    options.setToolbarTitle(activity.getString(R.string.portrait_image))
                    // Reopening the cropper on a fresh cache file lets the user redo the portrait
                    // even when the scan came with one.
                    UCrop.of(activity.portraitUri!!, activity.portraitUri!!).withOptions(options).withAspectRatio(1.0f, 1.0f).withMaxResultSize(200, 200).start(activity)
                }
            }
        }
    }

    /**
     * The drawable check is the only guard that a portrait exists, whether from the scan or from a
     * finished crop.
     */
    private fun savePassport() {
        if (findViewById<ImageView>(R.id.iv_portrait).drawable == null) {
            val title = getString(R.string.error)
            val message = getString(R.string.please_create_portrait_image)
            val buttonText = getString(R.string.ok)
            DialogsHelper.getAlert(this, title, message, buttonText).show()
            return
        }

        // mGroupId was set in onCreate; the task copies it so the background work does not read
        // the activity field.
        SavePassportAsync(this, mGroupId!!).execute()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result with request code REQUEST_CROP is loaded into the portrait view.
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            // Glide loads the cropped file into the view, and that view's drawable is what
            // savePassport checks and SavePassportAsync reads.
            val resultUri = UCrop.getOutput(data!!)
            Glide.with(this).load(resultUri).into(findViewById<ImageView>(R.id.iv_portrait))
        } else if (resultCode == UCrop.RESULT_ERROR) {
            val cropError = UCrop.getError(data!!)
            if (cropError != null) {
                FirebaseErrorEventLog.saveEventLog(Exception(cropError.message))
                Log.v("ERROR", cropError.message)
            }
        }
    }

    /**
     * Saves the current scan under the given group id with the two bitmaps shown on screen; the
     * activity closes with RESULT_OK only when the repository returns a Passport.
     */
    private class SavePassportAsync internal constructor(activity: ScanResultActivity, private val mGroupId: String) : AsyncTask<Void, Void, Passport?>() {

        private val activityReference = WeakReference(activity)

        private var mFullImage: Bitmap? = null

        private var mPortraitImage: Bitmap? = null

        /**
         * The bitmaps are taken here on the UI thread, before the background work, because views
         * are touched only on that thread.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            val activity = activityReference.get()
            if (activity != null && !activity.isFinishing) {
                mFullImage = (activity.findViewById<ImageView>(R.id.iv_full_image).drawable as BitmapDrawable).bitmap
                mPortraitImage = (activity.findViewById<ImageView>(R.id.iv_portrait).drawable as BitmapDrawable).bitmap
            }
        }

        /**
         * Text fields are read again from PassportApp.results rather than from the views, so the
         * saved text follows the scan while the images follow the screen.
         */
        override fun doInBackground(vararg params: Void): Passport? {
            try {
                val activity = activityReference.get()
                if (activity != null && !activity.isFinishing) {
                    val mrz = PassportApp.results!!.getTextFieldValueByType(51)
                    val firstName = PassportApp.results!!.getTextFieldValueByType(9)
                    val secondName = PassportApp.results!!.getTextFieldValueByType(146)
                            ?.toString()
                    val thirdName = PassportApp.results!!.getTextFieldValueByType(126)
                            ?.toString()
                    val gender = PassportApp.results!!.getTextFieldValueByType(8)

                    // Same name assembly as in LoadDataAsync: with firstName "A" and the other
                    // three parts null, "A null null null" becomes "A null" after the replace and
                    // "A" after removeSuffix.
                    val fullName = "$firstName $secondName $thirdName $gender".replace("null ", "").removeSuffix(" null")

                    val docNo = PassportApp.results!!.getTextFieldValueByType(2)

                    // Both bitmaps stay null if onPreExecute found the activity gone; the !! then
                    // throws, and the catch makes the task return null.
                    return PassportsRepository(activity).savePassport(mGroupId,
                            mrz, fullName, docNo, mFullImage!!, mPortraitImage!!)
                }
            } catch (e: Exception) {
                FirebaseErrorEventLog.saveEventLog(e)
            }

            return null
        }

        /**
         * A null entry, from a failed save, leaves the screen open with an error message.
         */
        override fun onPostExecute(passportEntry: Passport?) {
            val activity = activityReference.get()
            if (activity != null && !activity.isFinishing) {
                if (passportEntry != null) {
                    // RESULT_OK tells the calling screen that a record was stored; the failure
                    // path sets no result and keeps this screen open.
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                } else {
                    DialogsHelper.showToast(activity, activity.getString(R.string.unexpected_error))
                }
            }
        }
    }
}
