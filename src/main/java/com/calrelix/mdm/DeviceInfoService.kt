/*
 * A service with no behaviour of its own: onBind returns null, so binding yields no interface.
 */
package com.calrelix.mdm

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Started only by RetailerIdInputActivity.startDeviceInfoService, which nothing calls. */
class DeviceInfoService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
