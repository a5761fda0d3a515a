/*
 * Builds the upload-movements POST. Its body is a JSON wrapper around the encrypted,
 * Base64-encoded JSON of a list of MovementViewModel entries. newInstance fills movements,
 * serializes it with Gson, encrypts the UTF-8 bytes with a Crypto made from the caller's key, and
 * stores the result in mParam. Unlike the group request, the key is used only inside newInstance
 * and is not kept on the instance.
 */
package com.lorderia.passportscanner.webServices.requests

import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.data.viewModels.MovementViewModel
import com.lorderia.passportscanner.helpers.Crypto
import com.lorderia.passportscanner.helpers.GsonHelper
import com.lorderia.passportscanner.utils.Constants
import com.lorderia.passportscanner.webServices.params.EncryptedParam
import com.lorderia.passportscanner.webServices.params.UploadMovementsParam

class UploadMovementsRequest(method: Constants.HttpMethods,
                             accessToken: String?
)
    : BaseRequest(method ) {

    private var mParam: EncryptedParam? = null

    /**
     * Plain copy of the movements kept after the build; editing it changes neither mParam nor
     * data.
     */
    var movements: UploadMovementsParam? = null

    override var accessToken: String? = accessToken

    fun getmParam(): EncryptedParam? {
        return mParam
    }

    companion object {

        fun newInstance(passportViewModels: ArrayList<MovementViewModel> , accessToken: String?, key: String): UploadMovementsRequest {

            val request = UploadMovementsRequest(Constants.HttpMethods.Post, accessToken)
            request.movements = UploadMovementsParam(passportViewModels)

                // The movements are sent as Base64 of the encrypted JSON
                val s = GsonHelper.gson.toJson(request.movements)
                val crypto = Crypto(key)
                val encryptedParam = crypto.encryptAsBase64(s.toByteArray())
                request.mParam = EncryptedParam(encryptedParam)
            return request
        }
    }

    override val serviceUrl: Int
        get() = R.string.url_upload_movements

    /**
     * Serializes the encrypted wrapper on each read, so the body reflects whatever mParam holds at
     * that moment.
     */
    override val data: String
        get() = GsonHelper.gson.toJson(mParam)

}
