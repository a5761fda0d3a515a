/*
 * Request object holding one number, which Gson sends under the JSON key Number.
 */
package com.lorderia.passportscanner.webServices.params

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ValidatePasswordParam(number: String) :
    Serializable {
    @SerializedName("Number")
    @Expose
    var number: String? = number
}
