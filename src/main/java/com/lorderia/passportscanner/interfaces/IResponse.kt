/*
 * Response flags separating overall success from network-level success.
 */
package com.lorderia.passportscanner.interfaces

interface IResponse {
    var isSuccess: Boolean
    var isNetworkSuccess: Boolean
}
