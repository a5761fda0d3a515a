/*
 * Holds the app's fixed values: string keys and field names, integer request and result codes, the
 * languages on offer, and two enums. One enum turns stored integers back into passport statuses
 * through a lookup table built once when the enum's companion is first used.
 */
package com.lorderia.passportscanner.utils

import com.lorderia.passportscanner.R
import com.lorderia.passportscanner.data.viewModels.Language

object Constants {


    const val APP_TAG = "PassportScanner"
    const val ACTION_NAME = "LocalBroadcast"


    const val WORK_ONLINE = "workOnline"
    const val MOVEMENTS_WORK_ONLINE = "movementWorkOnline"
    const val USER_CHOOSE_LANGUAGE = "userChooseLanguage"
    // Media Types
    const val MEDIA_TYPE_IMAGE = 1

    const val KEY = "KEY"

    const val ACCESS_TOKEN_FIELD = "access_token"
    const val GROUP_ID = "groupId"
    const val UMRA_COMPANY_ID = "UmrahCompanyId"
    const val UMRA_COMPANY_NAME = "UmraCompanyName"
    const val USER = "User"
    const val ID = "Id"
    const val NAME = "Name"
    const val DISPLAY_NAME = "DisplayName"
    const val FULL_NAME = "FullName"
    const val PASSPORTS = "Passports"
    const val USER_NAME_FIELD = "UserName"
    const val PASSWORD_FIELD = "Password"

    const val REQUEST_VISA_IMAGE = 7521
    const val REQUEST_STAMP_IMAGE = 7531
    const val REQUEST_TICKET_IMAGE = 7541
    const val UPLOAD_PASSPORT_PORTRAIT = "uploadPortraitImage"
    const val UPLOAD_PASSPORT_IMAGE = "uploadPassportImage"

    const val GALLERY_FOLDER = "Gallery"

    const val TYPE = "UserType"
    const val MRZ = "Mrz"
    const val NUMBER = "Number"


    //Language
    const val LANGUAGE_INDEX_KEY = "LanguageIndex"

    /**
     * Each entry pairs a name string resource with a flag drawable, with English first and Arabic
     * second.
     */
    val APP_LANGUAGES: List<Language> =
        listOf(Language(R.string.english, R.drawable.ic_en), Language(R.string.arabic, R.drawable.ic_ar))


    /**
     * Result codes are plain integers, and each one differs from every other code in this object.
     */
    const val RESULT_PASSPORTS_OK = 103
    const val RESULT_PASSPORTS_ERROR = 104
    const val RESULT_PASSPORT_EXISTS = 102
    const val RESULT_PASSPORTS_SCAN_ERROR = 908
    const val SCAN_RESULT = 625
    const val UPLOAD_GROUP = 362
    const val UPLOAD_MOVEMENTS = 8754
    const val SCAN_PERSONAL_IMAGE = "ScanPersonalImage"


    const val USER_TYPE_AGENT = 2


    /**
     * Each status carries a fixed integer, from 0 for NotChecked to 3 for NotMatched.
     */
    enum class PassportStatus(val value: Int) {
        NotChecked(0),
        ErrorChecking(1),
        Matched(2),
        NotMatched(3);

        companion object {
            private val map = HashMap<Any, Any>()
            /**
             * Looks the integer up in the table filled at companion init, so valueOf(2) gives
             * Matched. An integer with no status, such as 7, finds nothing, and the cast then
             * throws an exception.
             */
            fun valueOf(value: Int): PassportStatus {

                return map[value] as PassportStatus

            }

            /**
             * Runs once, after all four entries exist, and maps each entry's value to that entry.
             */
            init {
                for (status in PassportStatus.values()) {
                    map.put(status.value, status)
                }
            }
        }
    }

    enum class HttpMethods {
        Post,
        Get,
        Put,
        Patch,
        Delete
    }
}
