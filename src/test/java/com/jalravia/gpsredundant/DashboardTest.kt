/*
 * Robolectric tests of how the dashboard opens and of its battery-optimization button. Each test
 * opens the activity through openDashboard with a fresh, empty database.
 */
package com.jalravia.gpsredundant

import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    @Test
    fun opensWithDefaultsOrSavedSettingsStoppedAndQueueCounts() {
        var (activity, binding) = openDashboard()
        // The queue counts are filled from Room off the main thread, so the test waits until the
        // synced count shows text.
        waitUntil { binding.tvSyncedCount.text.isNotEmpty() }
        assertEquals("Samsung-A13", binding.etDeviceId.text.toString())
        assertEquals("https://gps.example/api-telemetry.php?action=report", binding.etServerUrl.text.toString())
        assertEquals("SERVICIO DETENIDO", binding.tvServiceStatus.text)
        assertEquals(activity.getString(R.string.btn_start), binding.btnToggleTracking.text)
        // Both counts are 0 because openDashboard started from an empty database.
        assertEquals("📥 En cola: 0", binding.tvPendingCount.text)
        assertEquals("📤 Enviados: 0", binding.tvSyncedCount.text)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The location permissions are asked for at once.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivityForResult.intent.action)

        // The default device ID depends on the build model: with "SM-J600G J6", the test expects
        // "J6".
        ShadowBuild.setModel("SM-J600G J6")
        assertEquals("J6", openDashboard().second.etDeviceId.text.toString())

        // commit writes synchronously, so the next openDashboard reads these values. Saved
        // settings must win over the defaults.
        RuntimeEnvironment.getApplication().getSharedPreferences("gps_tracker_prefs", Context.MODE_PRIVATE).edit()
            .putString("DEVICE_ID", "truck-7").putString("SERVER_URL", "http://127.0.0.1:9/r").commit()
        binding = openDashboard().second
        assertEquals("truck-7", binding.etDeviceId.text.toString())
        assertEquals("http://127.0.0.1:9/r", binding.etServerUrl.text.toString())
    }

    @Test
    fun batteryButtonAsksForExemptionOrToastsWhenExempt() {
        val (activity, binding) = openDashboard()
        binding.btnBatteryOptimization.performClick()
        // While the app is not exempt, the tap starts the system exemption request, addressed to
        // this package's URI.
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:com.jalravia.gpsredundant", request.dataString)

        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Once the power manager reports the app as exempt, the same tap shows a toast instead.
        shadowOf(powerManager).setIgnoringBatteryOptimizations(activity.packageName, true)
        binding.btnBatteryOptimization.performClick()
        assertEquals("El ahorro de batería ya está desactivado para esta app.", ShadowToast.getTextOfLatestToast())
    }
}
