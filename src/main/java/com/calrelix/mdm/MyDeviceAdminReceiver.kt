/*
 * When Android reports this device admin enabled, it first runs the base handling, then has
 * NotificationPolicy deny POST_NOTIFICATIONS.
 */
package com.calrelix.mdm

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import com.calrelix.mdm.utils.NotificationPolicy

class MyDeviceAdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        NotificationPolicy.denyPostNotifications(context)
    }
}
