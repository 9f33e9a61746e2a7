/*
 * Denies this app's POST_NOTIFICATIONS permission through DevicePolicyManager, but only on Android
 * 13 or later and only while the app is device owner. If the permission is currently granted, the
 * deny waits until a retailerId is stored in the DevicePrefsHelper prefs. A deferred call changes
 * nothing, so a later call made after setup still performs the deny.
 */
package com.calrelix.mdm.utils

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.calrelix.mdm.MyDeviceAdminReceiver
import io.sentry.android.core.SentryLogcatAdapter

/**
 * We post no notifications, so POST_NOTIFICATIONS is denied as policy.
 */
object NotificationPolicy {

    private const val TAG = "NotificationPolicy"

    @JvmStatic
    fun denyPostNotifications(context: Context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases have
        // nothing to deny.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE)
                as? DevicePolicyManager ?: return

            if (!dpm.isDeviceOwnerApp(context.packageName)) {
                SentryLogcatAdapter.w(TAG, "Not Device Owner — cannot deny POST_NOTIFICATIONS")
                return
            }

            // When the permission is not granted, nothing is revoked, so the deny goes ahead even
            // before setup.
            if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED
            ) {
                // Revoking a granted permission force-stops the app, so the
                // revoke waits until setup is complete.
                val registered = DevicePrefsHelper.getPrefs(context)
                    .getString("retailerId", null)
                if (registered.isNullOrEmpty()) {
                    SentryLogcatAdapter.w(TAG,
                        "⏸️ POST_NOTIFICATIONS is granted but setup is incomplete — deferring the revoke so the retailer setup screen is not force-stopped")
                    return
                }
                SentryLogcatAdapter.w(TAG, "⚠️ Revoking a granted POST_NOTIFICATIONS — expect one restart")
            }

            // A policy-set DENIED state also stops the user from granting the permission in
            // settings.
            dpm.setPermissionGrantState(
                ComponentName(context, MyDeviceAdminReceiver::class.java),
                context.packageName,
                Manifest.permission.POST_NOTIFICATIONS,
                DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED
            )
            Log.d(TAG, "✅ POST_NOTIFICATIONS DENIED — this app posts no notifications")
        } catch (e: Exception) {
            // Failures are only logged; the caller gets no result and cannot tell a failure from
            // success.
            SentryLogcatAdapter.w(TAG, "POST_NOTIFICATIONS deny failed: ${e.message}")
        }
    }
}
