package com.lorderia.passportscanner.helpers

import android.content.Context
import com.lorderia.passportscanner.utils.Constants
import java.io.File

object GeneralUtils {
    /**
     * A new file in the app's [folder] for the camera to write a photo into; null for other types.
     */
    fun getOutputMediaFile(context: Context, type: Int, folder: String): File? {
        if (type != Constants.MEDIA_TYPE_IMAGE) return null
        val directory = File(context.getExternalFilesDir(null) ?: context.filesDir, folder)
        directory.mkdirs()
        return File(directory, "IMG_${System.currentTimeMillis()}.jpg")
    }
}
