/*
 * Stores scanned passports in the default Realm, filed under a group id, and reads them back. Each
 * method opens its own Realm instance inside use, so the instance is closed when the method
 * returns. Reads return detached copies or plain view models, never live Realm objects. Any
 * exception is logged to FirebaseErrorEventLog and replaced by a fallback value: null, an empty
 * list, true, or nothing.
 */
package com.lorderia.passportscanner.data.repositories

import android.content.Context
import android.graphics.Bitmap

import com.lorderia.passportscanner.data.entities.Passport
import com.lorderia.passportscanner.data.viewModels.PassportViewModel
import com.lorderia.passportscanner.helpers.FilesHelper
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog

import io.realm.Realm

class PassportsRepository(private val context: Context) {

    /**
     * Writes both bitmaps through FilesHelper keyed by the new passport's id, stores the file
     * names "<id>-full.png" and "<id>-portrait.png", and saves the row in one transaction. The
     * Passport returned is the unmanaged object built here.
     */
    fun savePassport(groupId: String, mrz: String, fullName: String, documentNumber: String, image: Bitmap, portrait: Bitmap): Passport? {
        try {
            Realm.getDefaultInstance().use { realm ->
                realm.beginTransaction()
                val passport = Passport()
                // Reads passport.id, so the Passport must be created before this call; the same id
                // builds both path names below.
                FilesHelper().savePassport(context, image, portrait, passport.id)
                passport.fullImagePath = "${passport.id}-full.png"
                passport.personalImagePath = "${passport.id}-portrait.png"
                passport.groupId = groupId
                passport.mrz = mrz
                passport.fullName = fullName
                passport.passportNumber = documentNumber
                realm.copyToRealmOrUpdate(passport)
                realm.commitTransaction()
                return passport
            }
        }
        catch(e: Exception) {
            FirebaseErrorEventLog.saveEventLog(e)
            return null
        }
    }

    fun getPassportById(id: String): Passport? {
        try {
            Realm.getDefaultInstance().use { realm ->
                val passport = realm.where(Passport::class.java).equalTo("id", id).findFirst()
                // copyFromRealm detaches the result, so it stays readable after use closes the
                // Realm.
                return if (passport != null) realm.copyFromRealm(passport) else null
            }

        } catch (e: Exception) {
            FirebaseErrorEventLog.saveEventLog(e)
            return null
        }
    }

    /**
     * Builds one view model for every passport whose groupId matches. If any mrz, name, number or
     * path is null, the !! throws and the catch returns an empty list.
     */
    fun getApprovedPassports(groupId: String): ArrayList<PassportViewModel> {
        try {
            Realm.getDefaultInstance().use { realm ->
                val passports = realm.where(Passport::class.java)
                    .equalTo("groupId", groupId)
                    .findAll()
                val viewModels = arrayListOf<PassportViewModel>()
                passports.forEach {
                    viewModels.add(
                        PassportViewModel(
                            it.id,
                            it.mrz!!,
                            it.fullName!!,
                            it.passportNumber!!,
                            it.personalImagePath!!,
                            it.fullImagePath!!
                        )
                    )
                }
                return viewModels
            }
        }
        catch(e: Exception) {
            FirebaseErrorEventLog.saveEventLog(e)
            return arrayListOf()
        }
    }

    /**
     * Matches on both group and mrz, so the same document can be stored under different groups. On
     * failure it returns true, so a caller treats the passport as already present.
     */
    fun isPassportExists(groupId: String, mrz: String): Boolean? {
        try {
            Realm.getDefaultInstance().use { realm ->
                val passport = realm.where(Passport::class.java)
                    .equalTo("groupId", groupId)
                    .equalTo("mrz", mrz)
                    .findFirst()
                return passport != null
            }
        }
        catch(e: Exception) {
            FirebaseErrorEventLog.saveEventLog(e)
            return true
        }
    }

    /**
     * An unknown id does nothing; the transaction is opened only when a row is found.
     */
    fun deleteById(id: String) {
        try {
            Realm.getDefaultInstance().use { realm ->
                val passport = realm.where(Passport::class.java).equalTo("id", id).findFirst()
                if(passport != null) {
                    realm.beginTransaction()
                    passport.deleteFromRealm()
                    realm.commitTransaction()
                }
            }
        }
        catch(e: Exception) {
            FirebaseErrorEventLog.saveEventLog(e)
        }
    }
    
}
