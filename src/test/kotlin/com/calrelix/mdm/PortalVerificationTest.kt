/*
 * Submits phone numbers on the setup screen and checks how it handles each portal answer. A known
 * number is saved to two preference files and starts DeviceRegistrationService; other answers show
 * a toast and re-enable the button; an unreachable portal is retried with doubling delays unless
 * internet is lost. PortalStub serves the common cases, a MockWebServer the hand-written answers,
 * and toast waits because requests run off the main thread.
 */
package com.calrelix.mdm

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.calrelix.mdm.utils.DevicePrefsHelper
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import portal.PortalStub

@RunWith(RobolectricTestRunner::class)
class PortalVerificationTest {

    private val stub = PortalStub()

    @After
    fun stopStub() = stub.close()

    private fun submit(number: String): RetailerIdInputActivity {
        // Internet is on before launching, so the submit passes the screen's network check.
        setInternet(true)
        val activity = launchSetupScreen().get()
        activity.findViewById<EditText>(R.id.retailerIdEditText).setText(number)
        activity.findViewById<Button>(R.id.submitButton).performClick()
        return activity
    }

    /** Waits for the [n]th toast and returns its text. */
    private fun toast(n: Int): String {
        idleUntil { ShadowToast.shownToastCount() >= n }
        assertEquals(n, ShadowToast.shownToastCount())
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun knownNumberIsSavedAndRegistrationStarts() {
        pointPortalAt(stub.url)
        val activity = submit("9876543210")
        // The activity finishing marks a successful verification.
        idleUntil { activity.isFinishing }

        val prefs = DevicePrefsHelper.getPrefs(app)
        assertEquals("9876543210", prefs.getString("retailerId", null))
        assertEquals("Asha Verma", prefs.getString("retailerName", null))
        assertEquals("Verma Mobiles", prefs.getString("businessName", null))
        assertEquals("R-1001", prefs.getString("retailerCode", null))
        // A second preferences file; its retailer_id holds the portal's retailerCode, not the
        // phone number.
        val info = app.getSharedPreferences("RetailerInfo", 0)
        assertEquals("R-1001", info.getString("retailer_id", null))
        assertEquals("asha@example.com", info.getString("email", null))
        assertEquals("411001", info.getString("pin_code", null))
        assertEquals("Phone number verified successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(
            DeviceRegistrationService::class.java.name,
            shadowOf(app).nextStartedService.component!!.className
        )
    }

    @Test
    fun otherAnswersShowTheirToastAndReenableTheInput() {
        pointPortalAt(stub.url)
        val activity = submit("9000000000")
        val submit = activity.findViewById<Button>(R.id.submitButton)
        // An unknown number gets the stub's 404, shown as this fixed text rather than the stub's
        // message.
        assertEquals("Phone number not registered", toast(1))
        assertTrue(submit.isEnabled)

        MockWebServer().use { server ->
            pointPortalAt(server.url("/").toString().trimEnd('/'))
            // Status true without data still means not registered; status false uses the message
            // or a default; an unparsable 200 body, 400 and 500 get fixed texts; other codes use
            // the body's message, else the code.
            val answers = listOf(
                MockResponse().setBody("""{"status":true}""") to "Phone number not registered",
                MockResponse().setBody("""{"status":false,"message":"Retailer blocked"}""") to "Retailer blocked",
                MockResponse().setBody("""{"status":false}""") to "Verification failed",
                MockResponse().setBody("not json") to "Invalid response from server",
                MockResponse().setResponseCode(400) to "Invalid phone number format",
                MockResponse().setResponseCode(500) to "Server error. Please try later.",
                MockResponse().setResponseCode(403).setBody("""{"message":"Forbidden"}""") to "Forbidden",
                MockResponse().setResponseCode(502).setBody("<html>") to "Verification failed. Code: 502",
            )
            for ((i, answer) in answers.withIndex()) {
                server.enqueue(answer.first)
                submit.performClick()
                assertFalse(submit.isEnabled)
                // i + 2 because the stub's answer was toast 1.
                assertEquals(answer.second, toast(i + 2))
                assertTrue(submit.isEnabled)
            }
        }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun unreachablePortalIsTriedThreeTimes() {
        pointPortalAt(stub.url)
        // Closing the stub first makes every connection fail.
        stub.close()
        val activity = submit("9876543210")
        val mainLooper = shadowOf(Looper.getMainLooper())

        // Delays double from 2 s to 4 s, and the third failure ends with a network error.
        assertEquals("Connection failed. Retrying in 2s... (2 attempts left)", toast(1))
        // At 1999 ms of looper time the retry must not have run; the real sleep gives other
        // threads time to post anything early.
        mainLooper.idleFor(Duration.ofMillis(1999))
        Thread.sleep(200)
        mainLooper.idle()
        assertEquals(1, ShadowToast.shownToastCount())
        // The retry fires at exactly 2000 ms.
        mainLooper.idleFor(Duration.ofMillis(1))
        assertEquals("Connection failed. Retrying in 4s... (1 attempts left)", toast(2))
        mainLooper.idleFor(Duration.ofSeconds(4))
        assertEquals("Network error. Please check your connection and try again.", toast(3))
        assertTrue(activity.findViewById<Button>(R.id.submitButton).isEnabled)
    }

    @Test
    fun lostNetworkStopsTheRetries() {
        pointPortalAt(stub.url)
        stub.close()
        val activity = submit("9876543210")
        toast(1)
        // Losing internet before the 2 s retry makes it stop with a no-internet toast instead of
        // trying again.
        setInternet(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("No internet connection. Please try again when connected.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<Button>(R.id.submitButton).isEnabled)
    }
}
