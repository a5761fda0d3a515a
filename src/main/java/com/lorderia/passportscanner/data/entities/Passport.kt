/*
 * Realm-persisted scanned passport with image paths, full name, number and MRZ, keyed by a random
 * UUID; groupId holds a group's id as a plain string rather than a Realm link.
 */
package com.lorderia.passportscanner.data.entities

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable
import java.util.UUID

open class Passport : Serializable, RealmObject() {
    @PrimaryKey
    var id: String = UUID.randomUUID().toString()

    var personalImagePath: String? = null
    var fullImagePath: String? = null

    @Expose
    @SerializedName("FullName")
    var fullName: String? = null
    var passportNumber: String? = null

    @Expose
    @SerializedName("Mrz")
    var mrz: String? = null

    var groupId: String? = null
}
