/*
 * Checks, requests and tracks runtime permissions. askForPermissions marks each permission as
 * asked in shared preferences, and shouldAskForPermission uses that mark to tell a never-asked
 * permission from one refused for good. When nothing is missing, shouldAskForPermission returns
 * false.
 */
package com.lorderia.passportscanner.helpers

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionsHelper {
    /**
     * Request code that the activity's permission result callback receives for these requests.
     */
    private const val REQUEST_PERMISSIONS = 1201
    private const val ASKED = "permissionAsked_"

    /**
     * An empty array yields true.
     */
    fun isPermissionsGranted(activity: Activity, permissions: Array<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * False only once every missing permission was asked for and refused for good.
     */
    fun shouldAskForPermission(activity: Activity, permissions: Array<String>): Boolean =
        permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
            .any { !SharedPrefHelper.getSharedBoolean(activity, ASKED + it) || ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    fun askForPermissions(activity: Activity, permissions: Array<String>) {
        permissions.forEach { SharedPrefHelper.setSharedBoolean(activity, ASKED + it, true) }
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSIONS)
    }
}
