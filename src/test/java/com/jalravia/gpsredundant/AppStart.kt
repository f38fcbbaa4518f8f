package com.jalravia.gpsredundant

import android.Manifest
import android.net.ConnectivityManager
import android.os.Looper
import com.jalravia.gpsredundant.databinding.ActivityMainBinding
import com.jalravia.gpsredundant.service.LocationTrackerService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

/**
 * The app's start. Robolectric stands in for Android: it creates TrackerApplication and MainActivity
 * from the manifest, and this hands LocationTrackerService the intents that the activity starts.
 * The dashboard is printed at start and after each command read from standard input:
 * url TEXT | id TEXT | interval TEXT (type into the fields), tap (the toggle), battery,
 * fix LAT LON [M/S] (the GPS device's stand-in), wifi | cellular (that network comes up), quit.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The user's "allow" at the permission dialogs.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS
        )
        val (activity, binding) = openDashboard()
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.sortedBy { it.javaClass.name }
        var service: ServiceController<LocationTrackerService>? = null
        var toasts = 0
        show(binding)
        for (line in System.`in`.bufferedReader().lineSequence()) {
            val words = line.trim().split(Regex("\\s+"), limit = 2)
            val arg = words.getOrElse(1) { "" }
            when (words[0]) {
                "url" -> binding.etServerUrl.setText(arg)
                "id" -> binding.etDeviceId.setText(arg)
                "interval" -> binding.etInterval.setText(arg)
                "tap" -> binding.btnToggleTracking.performClick()
                "battery" -> binding.btnBatteryOptimization.performClick()
                "fix" -> arg.split(' ').map { it.toDouble() }.let { sendFix(it[0], it[1], it.getOrElse(2) { 0.0 }.toFloat()) }
                "wifi", "cellular" -> (if (words[0] == "wifi") 1 else 2).let { callbacks[it - 1].onAvailable(ShadowNetwork.newInstance(it)) }
                "quit" -> break
                else -> println("?")
            }
            while (shadowOf(app).peekNextStartedService() != null) {
                val delivered = deliverToService(service)
                // A service that stopped itself is destroyed, as Android does.
                service = if (shadowOf(delivered.get()).isStoppedBySelf) delivered.destroy().let { null } else delivered
            }
            shadowOf(activity).nextStartedActivity?.let { println("Android opens: ${it.action} ${it.dataString}") }
            // Uploads and probes finish on other threads.
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            if (ShadowToast.shownToastCount() > toasts) println("Toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            show(binding)
        }
        service?.destroy()
    }

    private fun show(b: ActivityMainBinding) {
        println("---")
        listOf(b.tvServiceStatus, b.chipNetworkStatus, b.tvRedundancyDetail, b.tvCoordinates, b.tvSpeed, b.tvAccuracy,
            b.tvAltitude, b.tvBattery, b.tvPendingCount, b.tvSyncedCount).forEach { println(it.text) }
        println("URL: ${b.etServerUrl.text} | ID: ${b.etDeviceId.text} | Intervalo: ${b.etInterval.text}")
        println("[${b.btnToggleTracking.text}] [${b.btnBatteryOptimization.text}]")
    }
}
