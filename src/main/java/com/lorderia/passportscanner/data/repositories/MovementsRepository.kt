/*
 * Stores and queries Movement records in the default Realm, opening one instance per call.
 * saveMovement hands the images to FilesHelper under the new movement's id, then records file
 * names derived from that id together with the MRZ, name, number and status. The other methods
 * list movements as view models, check whether an MRZ is already stored, and delete one movement
 * or all of them. Exceptions are logged through FirebaseErrorEventLog and replaced by a fallback
 * result.
 */
package com.lorderia.passportscanner.data.repositories

import android.app.Activity
import android.graphics.Bitmap
import android.util.Log
import com.lorderia.passportscanner.data.entities.Movement
import com.lorderia.passportscanner.data.viewModels.MovementViewModel
import com.lorderia.passportscanner.helpers.FilesHelper
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.utils.Constants
import io.realm.Realm
import java.io.File

class MovementsRepository {
    fun getMovements(): ArrayList<MovementViewModel> {
        try {
            Realm.getDefaultInstance().use { database ->
                val movements = database.where(Movement::class.java).findAll()
                val returnArray = arrayListOf<MovementViewModel>()
                // Each view model is built while the Realm is still open, because managed results
                // cannot be read once use() closes it.
                movements.forEach { movement ->  returnArray.add(MovementViewModel(movement)) }
                return returnArray
            }
        }catch (e: Exception){
            FirebaseErrorEventLog.saveEventLog(e)
        }
        // This is reached only after an exception, and the result then looks the same as an empty
        // store.
        return arrayListOf()
    }

    fun isMovementExists(mrz: String): Boolean? {
        try {
            Realm.getDefaultInstance().use {
                val movementDb = it.where(Movement::class.java).equalTo("mrz", mrz).findFirst()
                return movementDb != null
            }
        } catch (e: Exception){
            FirebaseErrorEventLog.saveEventLog(e)
        }
        // On any failure the method answers true, so a caller treats the MRZ as already present.
        return true
    }

    fun saveMovement(context: Activity, mrz: String, fullName: String, documentNumber: String,
                     image: Bitmap, portrait: Bitmap,
                     visa: File?, stamp: File?, ticket: File?,
                     status: Constants.PassportStatus): Movement? {
        try {
            Realm.getDefaultInstance().use { database ->
                Log.w("MOVEMENTS_COUNT", database.where(Movement::class.java).count().toString())
                // The image files are written under movement.id after the transaction opens. If
                // FilesHelper throws, the catch logs the error, nothing is committed, and null is
                // returned.
                database.beginTransaction()

                val movement = Movement()
                Log.wtf("MOVEMENT_ID", movement.id )
                FilesHelper().saveMovement(context, image, portrait, visa, stamp, ticket, movement.id)
                movement.fullImagePath = "${movement.id}.png"
                movement.personalImagePath = "${movement.id}-portrait.png"
                movement.visaImagePath = "${movement.id}-visa.png"
                movement.stampImagePath = "${movement.id}-stamp.png"
                // All five paths are set from the id even when visa, stamp or ticket is null. For
                // example, id "a1" gives "a1.png" and "a1-visa.png".
                movement.ticketImagePath = "${movement.id}-ticket.png"
                movement.mrz = mrz
                movement.fullName = fullName
                movement.passportNumber = documentNumber
                // The status is stored as its value field rather than as the enum.
                movement.status = status.value

                database.copyToRealmOrUpdate(movement)
                database.commitTransaction()

                Log.w("MOVEMENTS_COUNT", database.where(Movement::class.java).count().toString())
                // The unmanaged movement built above is returned; the managed copy from
                // copyToRealmOrUpdate is not kept.
                return movement
            }
        } catch (e: Exception){
            FirebaseErrorEventLog.saveEventLog(e)
        }
        return null
    }

    fun clearMovements() {
        try {
            Realm.getDefaultInstance().use { database ->
                val movements = database.where(Movement::class.java).findAll()
                database.beginTransaction()
                // Each result is deleted inside a single transaction; image files are not touched
                // here.
                movements.forEach { it.deleteFromRealm() }
                database.commitTransaction()
            }
        } catch (e: Exception){
            FirebaseErrorEventLog.saveEventLog(e)
        }
    }

    fun deleteById(id: String) {
        try {
            Realm.getDefaultInstance().use { database ->
                val movement = database.where(Movement::class.java).equalTo("id", id).findFirst()
                // A missing id is a no-op and opens no transaction.
                movement?.let {m ->
                    database.beginTransaction()
                    m.deleteFromRealm()
                    database.commitTransaction()
                }
            }
        } catch (e: Exception){
            FirebaseErrorEventLog.saveEventLog(e)
        }
    }
}
