/*
 * Describes the login POST, which carries no access token. Its body is the result of the attached
 * LoginViewModel's serviceFormat, taken when data is read.
 */
package com.lorderia.passportscanner.webServices.requests

import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.data.viewModels.LoginViewModel
import com.lorderia.passportscanner.utils.Constants

class LoginRequest() : BaseRequest(Constants.HttpMethods.Post){


    override val serviceUrl: Int
        get() = R.string.url_login

    override val data: String
        get() = model!!.serviceFormat()

    override var accessToken: String? = null

    var model: LoginViewModel? = LoginViewModel()

}
