/*
 * Realm-persisted movement record with paths to up to five images, the holder's name and passport
 * number, an MRZ string and an integer status, keyed by a random UUID.
 */
package com.lorderia.passportscanner.data.entities

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable
import java.util.UUID

open class Movement : Serializable, RealmObject() {
    @PrimaryKey
    var id: String = UUID.randomUUID().toString()

    var personalImagePath: String? = null
    var fullImagePath: String? = null
    var visaImagePath: String? = null
    var stampImagePath: String? = null
    var ticketImagePath: String? = null

    var fullName: String? = null
    var passportNumber: String? = null

    /**
     * MRZ is the only field in this class with Gson annotations and is serialized under the key
     * Mrz.
     */
    @Expose
    @SerializedName("Mrz")
    var mrz: String? = null

    var status: Int = 0
}
