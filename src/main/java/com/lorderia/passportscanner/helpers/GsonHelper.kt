/*
 * One shared Gson instance with default settings.
 */
package com.lorderia.passportscanner.helpers

import com.google.gson.Gson

object GsonHelper {
    val gson: Gson = Gson()
}
