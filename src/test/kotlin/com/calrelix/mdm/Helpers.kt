/*
 * Gives the tests the Robolectric application, a switch for internet capability, the portal
 * address setting, a polling wait for work done on other threads, and a launch of the setup screen
 * the way the launcher does it.
 */
package com.calrelix.mdm

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.calrelix.mdm.utils.DevicePrefsHelper
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * A getter, so every use fetches the current test's application.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

/** Reports the active network with or without internet capability, as Android would. */
fun setInternet(on: Boolean) {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (on) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Replaces the capabilities of the active network, which NetworkUtils.isInternetAvailable
    // reads.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}

/** Points the portal setting at [url]. */
fun pointPortalAt(url: String) {
    DevicePrefsHelper.getPrefs(app).edit().putString(DevicePrefsHelper.KEY_PORTAL_URL, url).commit()
}

/** Runs the main looper until [done], waiting for answers that come on other threads. */
fun idleUntil(done: () -> Boolean) {
    // After ten seconds, check throws IllegalStateException with the message timed out.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling runs what other threads posted to the main looper before done is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Launches the manifest's launcher activity, as the home screen does. */
fun launchSetupScreen(): ActivityController<RetailerIdInputActivity> {
    // Also checks that the manifest's launcher is RetailerIdInputActivity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(RetailerIdInputActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(RetailerIdInputActivity::class.java, intent).setup()
}
