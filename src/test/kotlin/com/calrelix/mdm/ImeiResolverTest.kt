/*
 * Pins down ImeiResolver's behaviour: which IMEI it picks and caches, what it reports on devices
 * with and without telephony, and the rules of isValid and mask.
 */
package com.calrelix.mdm

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import com.calrelix.mdm.utils.DevicePrefsHelper
import com.calrelix.mdm.utils.ImeiResolver
import com.calrelix.mdm.utils.ImeiResolver.ImeiResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImeiResolverTest {

    private val telephony get() = shadowOf(app.getSystemService(TelephonyManager::class.java))

    @Test
    fun prefersTheLuhnValidImeiCachesItAndSelfGrantsPhoneState() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // As device owner the resolver can grant itself READ_PHONE_STATE, which the check after
        // resolve confirms.
        shadowOf(dpm).setDeviceOwner(ComponentName(app, MyDeviceAdminReceiver::class.java))
        // Slot 0 and the default IMEI differ; the resolver must return the Luhn-valid one, the
        // default here.
        telephony.setImei(0, "123456789012345")
        telephony.setImei("490154203237518")

        assertEquals(ImeiResult.Resolved("490154203237518"), ImeiResolver.resolve(app))
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE))

        // A changed IMEI after resolving is ignored, because the first result is cached.
        telephony.setImei("356938035643809")
        assertEquals("490154203237518", ImeiResolver.resolveOrUnknown(app))
    }

    @Test
    fun missingImeiIsRetriedWithTelephonyAndKeptAsNotApplicableWithout() {
        DevicePrefsHelper.getPrefs(app).edit().putString("agentId", "AGENT-1").commit()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        assertEquals(ImeiResult.NotYetAvailable, ImeiResolver.resolve(app))
        assertTrue(ImeiResolver.needsRepair(app))

        // Without either telephony feature and with no phone type, the device has no IMEI to
        // expect, and needsRepair turns false.
        for (feature in listOf(PackageManager.FEATURE_TELEPHONY, PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION)) {
            shadowOf(app.packageManager).setSystemFeature(feature, false)
        }
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_NONE)
        assertEquals(ImeiResult.NotApplicable, ImeiResolver.resolve(app))
        assertFalse(ImeiResolver.needsRepair(app))

        // NotApplicable sticks: an IMEI that appears later is not picked up.
        telephony.setImei("490154203237518")
        assertEquals(ImeiResolver.UNKNOWN, ImeiResolver.resolveOrUnknown(app))
    }

    @Test
    fun isValidAndMaskFollowTheirRules() {
        // Surrounding spaces are ignored, and a 14-character value with a letter passes too.
        assertTrue(ImeiResolver.isValid(" 490154203237518 "))
        assertTrue(ImeiResolver.isValid("A0000012345678"))
        // Rejected: null, empty, placeholder words in any case, one repeated digit, 13 digits, and
        // a non-digit character.
        for (bad in listOf(null, "", "unknown", "NULL", "111111111111111", "4901542032375", "49015420323751-")) {
            assertFalse(bad, ImeiResolver.isValid(bad))
        }
        assertEquals("4901***18", ImeiResolver.mask("490154203237518"))
        assertEquals("***", ImeiResolver.mask("123456"))
        assertEquals("<none>", ImeiResolver.mask(null))
    }
}
