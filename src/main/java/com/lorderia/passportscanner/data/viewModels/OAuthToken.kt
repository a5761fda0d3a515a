/*
 * Carries an OAuth response's access token, its lifetime, token type and scope.
 */
package com.lorderia.passportscanner.data.viewModels

open class OAuthToken(
    var access_token: String,
    var expires_in:                         // access_token validation period
        Long, var token_type: String,
    var scope: String
)
