/*
 * Holds the setup notification's id and cancels that notification, and keeps a flag on the setup
 * screen's visibility that only setSetupScreenVisible writes; @Volatile makes each write seen by
 * other threads.
 */
package com.calrelix.mdm.utils

import android.app.NotificationManager
import android.content.Context

object SetupUiLauncher {

    /** The id of the "complete setup" notification. */
    const val SETUP_NOTIFICATION_ID = 1001

    /** True only while the setup screen is in front. */
    @Volatile
    var isSetupScreenVisible = false
        private set

    fun cancelSetupNotification(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        nm?.cancel(SETUP_NOTIFICATION_ID)
    }

    fun setSetupScreenVisible(visible: Boolean) {
        isSetupScreenVisible = visible
    }
}
