/*
 * Walks a driver through permission onboarding. With installs disallowed it starts at step 1 of 2
 * and sends the user to the unknown-sources settings page. Once installs are allowed, the resume
 * moves it to step 2. A denied location answer keeps it on step 2. After fine location is granted,
 * a granted answer opens the driver screen.
 */
package com.dortefen.kenya

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import com.dortefen.kenya.databinding.ActivityPermissionOnboardingBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OnboardingTest : AppTest() {
    @Test fun installThenLocationLeadsToDriverScreen() {
        allowInstalls(false)
        val a = open(PermissionOnboardingActivity::class.java, driverUser())
        val b = binding<ActivityPermissionOnboardingBinding>(a)
        assertEquals("Step 1 of 2", b.tvStepIndicator.text.toString())
        b.btnAction.performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().action)
        allowInstalls(true)
        // Pausing and resuming stands for coming back from settings; the step is re-checked on
        // resume.
        controller.pause().resume()
        assertEquals("Step 2 of 2", b.tvStepIndicator.text.toString())
        b.btnAction.performClick()
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0])
        // Denial must not finish the activity or move the step.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertFalse(a.isFinishing)
        assertEquals("Step 2 of 2", b.tvStepIndicator.text.toString())
        // Granted on the shadow as well, so a check of the real permission state agrees with the
        // reported result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals(DriverActivity::class.java.name, started().component!!.className)
    }
}
