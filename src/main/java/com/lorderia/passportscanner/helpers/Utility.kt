/*
 * Tells whether the device's API level is at least the given version.
 */
package com.lorderia.passportscanner.helpers

import android.os.Build

object Utility {
    fun isAtLeastVersion(version: Int): Boolean = Build.VERSION.SDK_INT >= version
}
