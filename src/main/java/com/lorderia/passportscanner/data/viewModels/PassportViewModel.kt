/*
 * Holds a scanned passport's id, MRZ, holder name and document number, along with optional
 * portrait and full-page image file names. Being Serializable lets it travel in a Bundle or an
 * Intent extra.
 */
package com.lorderia.passportscanner.data.viewModels

import java.io.Serializable

class PassportViewModel : Serializable {
    var id: String
    var mrz : String
    var fullName : String
    var DocumentNumber : String
    var PortraitImageFileName:String? = null
    var FullImageFileName:String? = null


    constructor(id: String, mrz: String, fullName: String,DocumentNumber: String,PortraitImageFileName: String?,FullImageFileName: String?) {
        this.id = id
        this.mrz = mrz
        this.fullName = fullName
        this.DocumentNumber = DocumentNumber
        this.PortraitImageFileName = PortraitImageFileName
        this.FullImageFileName = FullImageFileName
    }

}
