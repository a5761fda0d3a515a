/*
 * Holds login credentials, checks them with validate and turns them into a URL-encoded form body
 * for a password-grant token request through serviceFormat. Callers run validate first, because
 * serviceFormat encodes userName and password without null checks.
 */
package com.lorderia.passportscanner.data.viewModels

import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.interfaces.DataValidator
import com.lorderia.passportscanner.interfaces.IViewModel
import java.net.URLEncoder

class LoginViewModel : IViewModel ,DataValidator{
    var userName: String? = null
    var password: String? = null


    constructor(_userName: String, _password: String) {
        userName = _userName
        password = _password
    }

    constructor()

    /**
     * The user name is checked first, so when both fields are too short the result is
     * please_enter_user_name; for example userName "ab" fails, while "abc" with password "xyz"
     * passes.
     */
    override fun validate(): ValidationResult {
        if (userName == null || userName!!.length < 3) {
            return ValidationResult(
                false,
                R.string.please_enter_user_name
            )
        } else if (password == null || password!!.length < 3) {
            return ValidationResult(
                false,
                R.string.please_enter_password
            )
        }
        return ValidationResult(true, R.string.success)
    }

    // Builds the form body of the password-grant token request
    override fun serviceFormat(): String {
        val sb = StringBuilder()
        sb.append("client_id=YOUR_CLIENT_ID")
        sb.append("&")
        sb.append("client_secret=YOUR_CLIENT_SECRET")
        sb.append("&")
        sb.append("grant_type=password")
        sb.append("&")
        sb.append("username=")
        // URLEncoder.encode throws NullPointerException on a null value, which a passing validate
        // rules out.
        sb.append(URLEncoder.encode(userName, "UTF-8"))
        sb.append("&")
        sb.append("scope=email Ids profile roles openid")
        sb.append("&")
        sb.append("password=")
        sb.append(URLEncoder.encode(password, "UTF-8"))
        return sb.toString()
    }


}
