/*
 * Realm-persisted group with a name and a list of passports, both mapped to JSON keys by Gson
 * annotations and keyed by a random UUID string.
 */
package com.lorderia.passportscanner.data.entities

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable
import java.util.UUID

open class Group : Serializable, RealmObject() {
    @PrimaryKey
    var id: String = UUID.randomUUID().toString()

    @Expose
    @SerializedName("Name")
    var name: String? = null

    @Expose
    @SerializedName("Passports")
    var passports: RealmList<Passport>? = null
}
