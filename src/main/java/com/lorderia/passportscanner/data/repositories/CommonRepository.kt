/*
 * Wipes all stored data: for each stored Passport it first removes that passport's files, then
 * empties the default Realm in one transaction. It returns true on success, or logs the exception
 * and returns false.
 */
package com.lorderia.passportscanner.data.repositories

import android.content.Context
import com.lorderia.passportscanner.data.entities.Passport
import com.lorderia.passportscanner.helpers.FilesHelper
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import io.realm.Realm

class CommonRepository {
    fun clearAllData(context: Context): Boolean {
        return try{
            val database = Realm.getDefaultInstance()
            database.use { db ->
                val passports = db.where(Passport::class.java).findAll()
                passports.forEach { passport ->
                    FilesHelper().deletePassport(context, passport)
                }
                // Files are deleted while the Passport objects can still be read; deleteAll then
                // clears every model class, not only Passport.
                db.beginTransaction()
                db.deleteAll()
                db.commitTransaction()
            }
            true
        } catch (exception: Exception){
            FirebaseErrorEventLog.saveEventLog(exception)
            false
        }
    }
}
