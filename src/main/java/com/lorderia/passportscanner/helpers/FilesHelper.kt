package com.lorderia.passportscanner.helpers

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import com.lorderia.passportscanner.data.entities.Passport
import java.io.File
import java.io.FileOutputStream

/**
 * Keeps the images in the app folders "passports" and "movement", named as the repositories name
 * them, where the adapters and the uploads read them.
 */
class FilesHelper {
    private fun folder(context: Context, name: String): File =
        ContextWrapper(context.applicationContext).getDir(name, Context.MODE_PRIVATE)

    private fun save(image: Bitmap, file: File) {
        FileOutputStream(file).use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun savePassport(context: Context, image: Bitmap, portrait: Bitmap, id: String) {
        val directory = folder(context, "passports")
        save(image, File(directory, "$id-full.png"))
        save(portrait, File(directory, "$id-portrait.png"))
    }

    fun deletePassport(context: Context, passport: Passport) {
        val directory = folder(context, "passports")
        File(directory, "${passport.id}-full.png").delete()
        File(directory, "${passport.id}-portrait.png").delete()
    }

    /**
     * Saves the passport image and portrait; the visa, stamp and ticket photos the camera wrote are
     * copied in when given.
     */
    fun saveMovement(context: Context, image: Bitmap, portrait: Bitmap, visa: File?, stamp: File?, ticket: File?, id: String) {
        val directory = folder(context, "movement")
        save(image, File(directory, "$id.png"))
        save(portrait, File(directory, "$id-portrait.png"))
        visa?.copyTo(File(directory, "$id-visa.png"), true)
        stamp?.copyTo(File(directory, "$id-stamp.png"), true)
        ticket?.copyTo(File(directory, "$id-ticket.png"), true)
    }
}
