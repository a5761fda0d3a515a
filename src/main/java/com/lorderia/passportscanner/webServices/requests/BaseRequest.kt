/*
 * Describes a web service request: an HTTP method that only this class can set, a string resource
 * id for the endpoint, a body string and an optional access token.
 */
package com.lorderia.passportscanner.webServices.requests

import com.lorderia.passportscanner.utils.Constants

abstract class BaseRequest {

    var httpMethod: Constants.HttpMethods = Constants.HttpMethods.Post
        private set

    /**
     * A string resource id that each subclass returns, not the URL text itself.
     */
    abstract val serviceUrl: Int
    abstract val data: String

    abstract var accessToken: String?

    constructor(method: Constants.HttpMethods) {
        httpMethod = method
    }

    constructor(method: Constants.HttpMethods, token: String) {
        httpMethod = method
        accessToken = token
    }
}
