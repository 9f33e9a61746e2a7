/*
 * Exercises the setup screen without a portal: its initial state and inset padding, the early exit
 * when a retailerId is stored, the input checks that run before any request, the blocked back key
 * and the visibility flag in SetupUiLauncher.
 */
package com.calrelix.mdm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.calrelix.mdm.utils.DevicePrefsHelper
import com.calrelix.mdm.utils.SetupUiLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {

    @Test
    fun opensTheInputScreenPaddedByTheInsets() {
        val activity = launchSetupScreen().get()
        val root = activity.findViewById<ScrollView>(R.id.scrollRoot)
        assertTrue(activity.findViewById<EditText>(R.id.retailerIdEditText).isEnabled)
        assertTrue(activity.findViewById<Button>(R.id.submitButton).isEnabled)
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.progressBar).visibility)

        // Bottom: the larger of the system bars and the IME.
        for ((ime, bottom) in listOf(300 to 300, 0 to 20)) {
            // Top stays the bars' 40 in both rounds; only the bottom follows the IME.
            val insets = WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 20))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
                .build()
            ViewCompat.dispatchApplyWindowInsets(root, insets)
            assertEquals(40, root.paddingTop)
            assertEquals(bottom, root.paddingBottom)
        }
    }

    @Test
    fun storedRetailerSkipsTheScreenAndStartsRegistration() {
        DevicePrefsHelper.getPrefs(app).edit().putString("retailerId", "9876543210").commit()
        val nm = app.getSystemService(NotificationManager::class.java)
        // On Android O and later a notification needs an existing channel, so one is created
        // before notify.
        nm.createNotificationChannel(NotificationChannel("setup", "Setup", NotificationManager.IMPORTANCE_DEFAULT))
        nm.notify(
            SetupUiLauncher.SETUP_NOTIFICATION_ID,
            Notification.Builder(app, "setup").setSmallIcon(android.R.drawable.stat_notify_sync).build()
        )
        assertEquals(1, shadowOf(nm).size())

        val activity = launchSetupScreen().get()

        // The screen finishes before setting its layout, which is why scrollRoot cannot be found.
        assertTrue(activity.isFinishing)
        assertNull(activity.findViewById<View>(R.id.scrollRoot))
        // The stored retailer also cancels the setup notification by SetupUiLauncher's id.
        assertEquals(0, shadowOf(nm).size())
        assertEquals(
            DeviceRegistrationService::class.java.name,
            shadowOf(app).nextStartedService.component!!.className
        )
    }

    @Test
    fun inputIsCheckedBeforeAnyRequest() {
        val activity = launchSetupScreen().get()
        val field = activity.findViewById<EditText>(R.id.retailerIdEditText)
        val submit = activity.findViewById<Button>(R.id.submitButton)

        // Blank input counts as missing.
        field.setText("   ")
        submit.performClick()
        assertEquals(activity.getString(R.string.error_retailer_id_required), field.error)
        // Refocusing the field clears the error shown earlier.
        field.clearFocus()
        field.requestFocus()
        assertNull(field.error)

        field.setText("98765-43210")
        // The keyboard's Done action submits like the button and hits the digits-only check.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Phone number should contain only digits", field.error)

        // The spaces are trimmed, so this valid number reaches the network check.
        setInternet(false)
        field.setText(" 9876543210 ")
        submit.performClick()
        // No request is made offline: the field and a toast report it, and submit stays enabled.
        assertEquals("No internet connection", field.error)
        assertEquals(
            "No internet connection. Please check your network and try again.",
            ShadowToast.getTextOfLatestToast()
        )
        assertTrue(submit.isEnabled)
    }

    @Test
    fun backIsBlocked() {
        val activity = launchSetupScreen().get()
        // Back neither finishes the screen nor passes silently; a toast asks for the number.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals("Please enter phone number to continue", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun visibleFlagFollowsTheForeground() {
        // launchSetupScreen resumes the activity, so the flag is already true.
        val controller = launchSetupScreen()
        assertTrue(SetupUiLauncher.isSetupScreenVisible)
        controller.pause()
        assertFalse(SetupUiLauncher.isSetupScreenVisible)
        controller.resume()
        assertTrue(SetupUiLauncher.isSetupScreenVisible)
        // Destroying after pause keeps the flag false.
        controller.pause().stop().destroy()
        assertFalse(SetupUiLauncher.isSetupScreenVisible)
    }
}
