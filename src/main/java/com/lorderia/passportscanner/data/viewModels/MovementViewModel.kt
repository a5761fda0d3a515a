/*
 * Flattens a stored Movement into a view-side object by copying its id, MRZ, passport number,
 * name, status and image paths.
 */
package com.lorderia.passportscanner.data.viewModels

import com.lorderia.passportscanner.data.entities.Movement

class MovementViewModel {
    var id = ""
    var mrz: String? = null
    var passportNumber: String? = null
    var personalImagePath: String? = null
    var PassportImage: String? = null
    var VisaImage: String? = null
    var StampImage: String? = null
    var TicketImage: String? = null
    var fullName: String? = null

    /**
     * Starts at 0, but the only constructor always overwrites it with movement.status.
     */
    var status: Int = 0

    constructor(movement: Movement) {
        id = movement.id
        mrz = movement.mrz
        passportNumber = movement.passportNumber
        personalImagePath = movement.personalImagePath
        // The Movement's full image path becomes PassportImage, while the other images keep
        // matching names.
        PassportImage = movement.fullImagePath
        VisaImage = movement.visaImagePath
        StampImage = movement.stampImagePath
        TicketImage = movement.ticketImagePath
        fullName = movement.fullName
        status = movement.status;


    }
}
