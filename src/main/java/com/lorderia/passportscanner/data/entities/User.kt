/*
 * Realm-persisted login user whose fields map to JSON keys such as access_token and UserName
 * through Gson annotations.
 */
package com.lorderia.passportscanner.data.entities

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable

open class User : Serializable, RealmObject() {
    /**
     * Unlike the other entities, no default is generated, so the id stays null until it is
     * assigned.
     */
    @PrimaryKey
    var id: String? = null

    @Expose
    @SerializedName("access_token")
    var accessToken: String? = null

    @Expose
    @SerializedName("UmrahCompanyId")
    var umraCompanyId: Long = 0

    @Expose
    @SerializedName("UmraCompanyName")
    var umraCompanyName: String? = null

    @Expose
    @SerializedName("UserName")
    var userName: String? = null

    /**
     * Stays 0 when the JSON has no UserType key.
     */
    @Expose
    @SerializedName("UserType")
    var type: Int = 0

    @Expose
    @SerializedName("Password")
    var password: String? = null
}
