/*
 * Builds the upload-group POST. Its body is a JSON wrapper around the encrypted, Base64-encoded
 * JSON of a group name and its passports. newInstance fills mPassports, serializes it with Gson,
 * encrypts the bytes with a Crypto made from key, and stores the result in mParam. Reading data
 * serializes that wrapper again. The plain group stays in mPassports after the build, while
 * getmParam returns only the encrypted form.
 */
package com.lorderia.passportscanner.webServices.requests

import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.data.viewModels.PassportViewModel
import com.lorderia.passportscanner.helpers.Crypto
import com.lorderia.passportscanner.helpers.GsonHelper
import com.lorderia.passportscanner.utils.Constants
import com.lorderia.passportscanner.webServices.params.EncryptedParam
import com.lorderia.passportscanner.webServices.params.UploadGroupParam

class UploadGroupRequest(method: Constants.HttpMethods, accessToken: String?, key: String) : BaseRequest(method) {

    private var mParam: EncryptedParam? = null
    /**
     * Kept after newInstance has used it to encrypt; assigning a new key later does not encrypt
     * mParam again.
     */
    var key: String = key

    override var accessToken: String? = accessToken
    /**
     * Reassigning this after newInstance leaves mParam, and so data, unchanged.
     */
    var mPassports: UploadGroupParam? = null

    fun getmParam(): EncryptedParam? {
        return mParam
    }

    companion object {

        fun newInstance(groupName: String, passportViewModels: ArrayList<PassportViewModel>, accessToken: String?, key: String)
                : UploadGroupRequest {

            val request = UploadGroupRequest(Constants.HttpMethods.Post, accessToken,key)
            request.mPassports = UploadGroupParam(groupName,passportViewModels)

            // The group is sent as Base64 of the encrypted JSON
            val s = GsonHelper.gson.toJson(request.mPassports)
            val crypto = Crypto(key)
            val encryptedParam = crypto.encryptAsBase64(s.toByteArray())
            request.mParam = EncryptedParam(encryptedParam)
            return request
        }
    }

    override val serviceUrl: Int
        get() = R.string.url_upload_group

    override val data: String
        get() = GsonHelper.gson.toJson(mParam)

}
