/*
 * Registers the device from a worker thread while a foreground notification is showing, and keeps
 * the agentId the portal returns. The thread runs registerDevice and then, however it ends,
 * removes the notification and stops that start. registerDevice shares DevicePrefsHelper's
 * preferences and asks ImeiResolver whether a resend is due and which IMEI to send.
 */
package com.calrelix.mdm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.calrelix.mdm.utils.DevicePrefsHelper
import com.calrelix.mdm.utils.ImeiResolver
import com.calrelix.mdm.utils.NotificationPolicy
import io.sentry.android.core.SentryLogcatAdapter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Registers the device (retailerId and IMEI) at the device portal, then stops. Started by
 * RetailerIdInputActivity after setup and on every later launch; registers again while
 * ImeiResolver.needsRepair says the portal has no good IMEI yet.
 */
class DeviceRegistrationService : Service() {

    private val TAG = "DeviceRegistrationService"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called before the thread starts, so the notification is already up when the network work
        // begins.
        startInForeground()
        Thread {
            try {
                registerDevice()
            } finally {
                // The finally block also runs on early returns and thrown errors;
                // stopSelf(startId) stops the service only if no newer start has arrived.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            }
        }.start()
        // If the process is killed the system does not restart the service; the next explicit
        // start tries again.
        return START_NOT_STICKY
    }

    private fun startInForeground() {
        // Creating a channel whose id already exists adds no second one, so every start may call
        // this.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Device registration", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Registering device")
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun registerDevice() {
        // Setup is complete once this service runs, so a granted POST_NOTIFICATIONS may be revoked.
        NotificationPolicy.denyPostNotifications(this)

        val prefs = DevicePrefsHelper.getPrefs(this)
        val retailerId = prefs.getString("retailerId", null)
        if (retailerId.isNullOrEmpty()) {
            Log.d(TAG, "No retailer ID stored - nothing to register")
            return
        }
        val agentId = prefs.getString("agentId", null)
        // When needsRepair is true registration runs again, and the stored agentId is sent along
        // in the body below so the portal can keep the same agent.
        if (!agentId.isNullOrEmpty() && !ImeiResolver.needsRepair(this)) {
            Log.d(TAG, "Already registered as $agentId")
            return
        }

        // Sends ImeiResolver.UNKNOWN when no IMEI is readable; needsRepair then keeps later starts
        // registering again.
        val imei = ImeiResolver.resolveOrUnknown(this)
        val body = JSONObject().put("retailerId", retailerId).put("imei", imei)
        if (!agentId.isNullOrEmpty()) body.put("agentId", agentId)
        val request = Request.Builder()
            .url("${DevicePrefsHelper.portalUrl(this)}/api/device/register")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        try {
            OkHttpClient().newCall(request).execute().use { response ->
                val json = JSONObject(response.body?.string() ?: "")
                if (!json.optBoolean("status")) {
                    SentryLogcatAdapter.e(TAG, "Registration refused (${response.code}): ${json.optString("message")}")
                    // Returns from registerDevice; use still closes the response.
                    return
                }
                // Throws when data or agentId is missing, so nothing is stored and the catch logs
                // it.
                val newAgentId = json.getJSONObject("data").getString("agentId")
                // commit writes synchronously, so the agentId is saved before the IMEI is marked
                // reported.
                prefs.edit().putString("agentId", newAgentId).commit()
                ImeiResolver.markReportedToServer(this, imei)
                Log.d(TAG, "Registered as $newAgentId with IMEI ${ImeiResolver.mask(imei)}")
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Registration failed, the next start tries again: ${e.message}", e)
        }
    }

    private companion object {
        const val CHANNEL_ID = "device_registration"
        /**
         * Differs from SetupUiLauncher's 1001, so this notification never replaces the setup one.
         */
        const val NOTIFICATION_ID = 2001
    }
}
