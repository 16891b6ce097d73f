/*
 * Sends the user to the system details page for this package. Pass newTask as true when the
 * context is not an activity, because starting an activity from such a context needs
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.fenletia.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object PermissionSettingPage {

    /**
     * Opens this app's settings page, where the user grants what it lacks.
     */
    fun start(context: Context, newTask: Boolean) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:" + context.packageName)
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
