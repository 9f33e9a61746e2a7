/*
 * Checks when NotificationPolicy.denyPostNotifications changes the POST_NOTIFICATIONS permission:
 * as device owner on admin enable and after setup, and not at all without device ownership.
 */
package com.calrelix.mdm

import android.Manifest
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import com.calrelix.mdm.utils.DevicePrefsHelper
import com.calrelix.mdm.utils.NotificationPolicy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationPolicyTest {

    private val admin = ComponentName(app, MyDeviceAdminReceiver::class.java)
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)

    /**
     * The grant state the device policy has set for this app, separate from the runtime check
     * below.
     */
    private fun grantState() =
        dpm.getPermissionGrantState(admin, app.packageName, Manifest.permission.POST_NOTIFICATIONS)

    private fun permission() = app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun enabledAdminDeniesPostNotificationsAsDeviceOwner() {
        shadowOf(dpm).setDeviceOwner(admin)
        // What the system does when the admin is enabled.
        MyDeviceAdminReceiver().onReceive(app, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED))
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED, grantState())
    }

    @Test
    fun grantedPermissionIsDeniedOnlyOnceSetupIsComplete() {
        shadowOf(dpm).setDeviceOwner(admin)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With no retailerId stored yet, a granted permission stays granted.
        NotificationPolicy.denyPostNotifications(app)
        assertEquals(PackageManager.PERMISSION_GRANTED, permission())

        // A stored retailerId marks setup complete, so the second call revokes the grant and sets
        // the policy to denied.
        DevicePrefsHelper.getPrefs(app).edit().putString("retailerId", "9876543210").commit()
        NotificationPolicy.denyPostNotifications(app)
        assertEquals(PackageManager.PERMISSION_DENIED, permission())
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED, grantState())
    }

    @Test
    fun notDeviceOwnerChangesNothing() {
        // A profile owner is not a device owner, so the grant state stays at its default.
        shadowOf(dpm).setProfileOwner(admin)
        NotificationPolicy.denyPostNotifications(app)
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT, grantState())
    }
}
