/*
 * Builds a request to the check-movement service for one passport number, with a body that wraps
 * an encrypted payload in JSON. newInstance serializes a ValidatePasswordParam with Gson, encrypts
 * its bytes with a Crypto made from the caller's key, and stores the Base64 result in an
 * EncryptedParam. Reading data serializes that wrapper again. Build instances through newInstance,
 * because the constructor leaves mParam null.
 */
package com.lorderia.passportscanner.webServices.requests

import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.helpers.Crypto
import com.lorderia.passportscanner.helpers.GsonHelper
import com.lorderia.passportscanner.utils.Constants
import com.lorderia.passportscanner.webServices.params.EncryptedParam
import com.lorderia.passportscanner.webServices.params.ValidatePasswordParam

class CheckPassportRequest(method: Constants.HttpMethods, accessToken: String) : BaseRequest(method, accessToken) {

    /**
     * Set only by newInstance and holds the Base64 ciphertext, not the plain passport number.
     */
    private var mParam: EncryptedParam? = null

    override val serviceUrl: Int
        get() = R.string.url_check_movement

    override val data: String
        get() = GsonHelper.gson.toJson(mParam)

    override var accessToken: String? = accessToken

    companion object {

        fun newInstance(method: Constants.HttpMethods, accessToken: String, passportNumber: String, key: String)
                : CheckPassportRequest {

            val request = CheckPassportRequest(method, accessToken)
            val mMovementsToCheck = ValidatePasswordParam(passportNumber)

            // The parameters are sent as Base64 of the encrypted JSON
            val crypto = Crypto(key)
            val s = GsonHelper.gson.toJson(mMovementsToCheck)
            // Kotlin's toByteArray uses UTF-8, so the encrypted bytes are the UTF-8 form of the
            // JSON.
            val encryptedParam = crypto.encryptAsBase64(s.toByteArray())
            request.mParam = EncryptedParam(encryptedParam)



            return request
        }
    }
}
