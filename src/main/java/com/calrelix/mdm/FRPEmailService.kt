/*
 * Likewise empty: its only override, onBind, returns null, so no client can bind.
 */
package com.calrelix.mdm

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Started only by RetailerIdInputActivity.startFRPService, which nothing calls. */
class FRPEmailService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
