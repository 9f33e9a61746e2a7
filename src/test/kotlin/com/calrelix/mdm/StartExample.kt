/*
 * Runs the whole setup flow once: fills in the number, presses submit, gathers toasts until the
 * screen finishes or re-enables input, then starts each service the app requested and prints the
 * field error, toasts and stored keys.
 */
package com.calrelix.mdm

import android.app.Service
import android.widget.Button
import android.widget.EditText
import com.calrelix.mdm.utils.DevicePrefsHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import portal.PortalStub

/**
 * The README's start command (kept out of `mvn test` by its name): plays Android's part for the
 * phone number given as -Dphone against the portal stand-in, and prints what the app did.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun run() {
        PortalStub().use { portal ->
            val prefs = DevicePrefsHelper.getPrefs(app)
            pointPortalAt(portal.url)
            setInternet(true)

            val activity = launchSetupScreen().get()
            val field = activity.findViewById<EditText>(R.id.retailerIdEditText)
            // Without -Dphone the field is left empty, which the screen reports as required.
            field.setText(System.getProperty("phone", ""))
            activity.findViewById<Button>(R.id.submitButton).performClick()
            val toasts = mutableListOf<String>()
            idleUntil {
                // Records the latest toast each time the count rises.
                if (ShadowToast.shownToastCount() > toasts.size) toasts += ShadowToast.getTextOfLatestToast()
                // An enabled field again means the attempt ended without success.
                activity.isFinishing || field.isEnabled
            }

            while (true) {
                // nextStartedService hands out each requested start once and gives null when none
                // remain.
                val intent = shadowOf(app).nextStartedService ?: break
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Service>
                val service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
                idleUntil { shadowOf(service).isStoppedBySelf }
            }

            println("Field error: ${field.error}")
            println("Toasts: $toasts")
            for (key in listOf("retailerId", "retailerName", "businessName", "retailerCode", "agentId")) {
                println("$key: ${prefs.getString(key, null)}")
            }
        }
    }
}
