/*
 * Contract for objects that check their own data and report a result.
 */
package com.lorderia.passportscanner.interfaces

import com.lorderia.passportscanner.data.viewModels.ValidationResult

interface DataValidator {
    fun validate(): ValidationResult
}
