/*
 * Pairs a validity flag with the string resource id of the message to show.
 */
package com.lorderia.passportscanner.data.viewModels

class ValidationResult {
    var isSuccess = false
    var message = 0

    constructor(_valid: Boolean, _messageResourceId: Int) {
        isSuccess = _valid
        message = _messageResourceId
    }
}
