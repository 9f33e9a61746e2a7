/*
 * Opens the one private preferences file every caller shares and reads the portal address from it,
 * falling back to a fixed address when the key is unset.
 */
package com.calrelix.mdm.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one SharedPreferences file for device state: retailerId, retailer details, agentId,
 * ImeiResolver's keys and the portal address all live here.
 */
object DevicePrefsHelper {

    private const val PREFS_NAME = "device_prefs"

    /** The key of the device portal's base address. */
    const val KEY_PORTAL_URL = "portal_url"
    /**
     * Used until KEY_PORTAL_URL is set; the tests set it to reach local servers.
     */
    private const val DEFAULT_PORTAL_URL = "https://api.device-portal.example"

    fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The device portal's base address, without a trailing slash. */
    fun portalUrl(context: Context): String =
        getPrefs(context).getString(KEY_PORTAL_URL, null) ?: DEFAULT_PORTAL_URL
}
