/*
 * Wraps a service response body and code. The two-argument constructor marks success even for a
 * code such as 500.
 */
package com.lorderia.passportscanner.data.viewModels

class ServiceResult{
    var isSuccess: Boolean
    var result : String
    var code : Int

    constructor(){
        result = ""
        isSuccess = false
        code = 0
    }

    constructor(result: String, code: Int) {
        this.result = result
        isSuccess = true
        this.code = code
    }
}
