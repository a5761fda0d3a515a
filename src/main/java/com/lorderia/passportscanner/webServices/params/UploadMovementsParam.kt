/*
 * Request body carrying the list of movements to upload.
 */
package com.lorderia.passportscanner.webServices.params

import com.lorderia.passportscanner.data.viewModels.MovementViewModel

class UploadMovementsParam(var Movements: ArrayList<MovementViewModel>)
