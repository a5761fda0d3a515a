/*
 * Turns a raw login reply into an OAuth token and, when its access token decodes as a JWT of an
 * accepted user type, fills a User from its claims; the string constructor does all the parsing.
 */
package com.lorderia.passportscanner.webServices.responses

import com.auth0.android.jwt.JWT
import com.lorderia.passportscanner.data.entities.User
import com.lorderia.passportscanner.data.viewModels.OAuthToken
import com.lorderia.passportscanner.helpers.FirebaseErrorEventLog
import com.lorderia.passportscanner.interfaces.IResponse
import com.google.gson.Gson

class LoginResponse : IResponse {
    override var isSuccess = false
    override var isNetworkSuccess = false
    var user: User = User()
    private var result: String? = null
    var token: OAuthToken? = null

    constructor() {
        user = User()
    }

    /**
     * isNetworkSuccess becomes true once parsing ends without an exception, even when the type is
     * rejected; isSuccess also needs type 2 or 3. Any exception is logged and leaves both flags
     * false.
     */
    constructor(response: String) {
        user = User()
        try {
            result = response
            val gson = Gson()
            token = gson.fromJson(result, OAuthToken::class.java)
            if (token != null &&
                token!!.access_token != null &&
                token!!.access_token!!.length > 10
            ) {
                val accessToken = JWT(token!!.access_token!!)
                // If asInt returns null here, the !! throws and control goes to the catch.
                user.type = accessToken.getClaim("type").asInt()!!
                // Type 1 is promoted to 2, so types 1, 2 and 3 are all accepted.
                if (user.type == 1) user.type = 2 //only users of type 2 , 3:
                if (user.type == 2 || user.type == 3) {
                    user.accessToken = token!!.access_token!!
                    user.umraCompanyId = accessToken.getClaim("CompanyId").asLong()!!
                    user.userName = accessToken.getClaim("name").asString()
                    user.umraCompanyName = ""
                    user.id = accessToken.getClaim("sub").asString()
                    isSuccess = true
                }
            }
            isNetworkSuccess = true
        } catch (ex: Exception) {
            FirebaseErrorEventLog.saveEventLog(ex)
            isSuccess = false
        }
    }

    fun getResult(): String? {
        return result
    }
}
