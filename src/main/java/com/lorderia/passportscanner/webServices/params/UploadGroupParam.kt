/*
 * Request body carrying a group name and its list of passports.
 */
package com.lorderia.passportscanner.webServices.params

import com.lorderia.passportscanner.data.viewModels.PassportViewModel

class UploadGroupParam(var Name: String, var Passports: ArrayList<PassportViewModel>)
