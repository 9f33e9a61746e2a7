/*
 * Runs DeviceRegistrationService against a local PortalStub and checks what the stub holds
 * afterwards. Each test starts with the portal setting pointed at the stub and a retailerId
 * stored, and runService waits until the service has stopped itself, since the work runs on its
 * own thread.
 */
package com.calrelix.mdm

import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import com.calrelix.mdm.utils.DevicePrefsHelper
import com.calrelix.mdm.utils.ImeiResolver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import portal.PortalStub

@RunWith(RobolectricTestRunner::class)
class DeviceRegistrationServiceTest {

    /**
     * The same value ImeiResolverTest treats as valid.
     */
    private val imei = "490154203237518"
    private val stub = PortalStub()
    private val prefs get() = DevicePrefsHelper.getPrefs(app)
    private val telephony get() = shadowOf(app.getSystemService(TelephonyManager::class.java))

    @Before
    fun setUp() {
        pointPortalAt(stub.url)
        prefs.edit().putString("retailerId", "9876543210").commit()
    }

    @After
    fun stopStub() = stub.close()

    private fun runService() {
        val service = Robolectric.buildService(DeviceRegistrationService::class.java)
            .create().startCommand(0, 1).get()
        // The id stays after stopForeground, which the service's thread may already have called.
        assertNotEquals(0, shadowOf(service).lastForegroundNotificationId)
        idleUntil { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun registersTheDeviceWithItsImei() {
        telephony.setImei(imei)
        runService()
        val agentId = prefs.getString("agentId", null)
        assertEquals(PortalStub.Device("9876543210", imei), stub.devices[agentId])
    }

    @Test
    fun registersAgainUnderTheSameAgentOnceTheImeiIsReadable() {
        // Telephony without an IMEI, so the first run sends ImeiResolver.UNKNOWN.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        runService()
        val agentId = prefs.getString("agentId", null)
        assertEquals(ImeiResolver.UNKNOWN, stub.devices[agentId]!!.imei)

        telephony.setImei(imei)
        // The stored agentId goes along, so the stub updates that agent instead of creating a
        // second.
        runService()
        assertEquals(agentId, prefs.getString("agentId", null))
        // A map of just this entry shows no second agent was added.
        assertEquals(mapOf(agentId to PortalStub.Device("9876543210", imei)), stub.devices)
    }

    @Test
    fun registeredWithAGoodImeiSendsNothing() {
        telephony.setImei(imei)
        // Resolving first records the good IMEI, so with an agentId stored the service returns
        // before any request.
        ImeiResolver.resolve(app)
        prefs.edit().putString("agentId", "AGENT-7").commit()
        runService()
        assertTrue(stub.devices.isEmpty())
    }
}
