/*
 * Formats a date as "yyyy-MM-dd HH:mm", on a 24-hour clock with the US locale.
 */
package com.lorderia.passportscanner.helpers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateHelper {
    fun formatDate(date: Date): String? = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date)
}
