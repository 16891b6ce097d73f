/*
 * Answers whether both permissions that recording needs are already granted; all() makes a single
 * missing one return false. It only checks and never asks the user.
 */
package com.fenletia.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

object PermissionCompatUtils {

    /**
     * Recording needs the microphone and the storage the recordings are written to.
     */
    fun isHasPermission(context: Context): Boolean {
        return arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE).all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
