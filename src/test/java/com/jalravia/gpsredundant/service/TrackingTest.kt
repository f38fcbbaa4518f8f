/*
 * Robolectric tests of the tracking toggle and the service it starts. A helper fills the
 * dashboard, taps the toggle and hands the started intent to a real service instance. Later steps
 * feed GPS fixes and a loopback server that can fail or accept uploads, and check the dashboard,
 * the saved settings, the location request and what the server received. The service is destroyed
 * after each test.
 */
package com.jalravia.gpsredundant.service

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import com.jalravia.gpsredundant.R
import com.jalravia.gpsredundant.databinding.ActivityMainBinding
import com.jalravia.gpsredundant.deliverToService
import com.jalravia.gpsredundant.openDashboard
import com.jalravia.gpsredundant.sendFix
import com.jalravia.gpsredundant.waitUntil
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TrackingTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a value, so each use fetches the shadow of the current LocationManager.
     */
    private val locationManager get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private lateinit var binding: ActivityMainBinding
    private var service: ServiceController<LocationTrackerService>? = null
    private var startIntent: Intent? = null

    /** Taps the toggle with a blank interval, and hands the service the intent that the activity starts. */
    private fun startTracking(url: String = "http://127.0.0.1:9/api-telemetry.php?action=report") {
        // The default URL uses port 9 on loopback, where nothing is expected to answer.
        binding = openDashboard().second
        binding.etServerUrl.setText(url)
        binding.etDeviceId.setText("truck-7")
        // The interval is left blank on purpose, to exercise the 10 s fallback.
        binding.etInterval.setText("")
        binding.btnToggleTracking.performClick()
        // peek leaves the intent in place, so deliverToService can still take it.
        startIntent = shadowOf(app).peekNextStartedService()
        service = deliverToService(null)
        // The status text changes only after the service sets its running flag, so the helper
        // waits for it.
        waitUntil { binding.tvServiceStatus.text == "SERVICIO ACTIVO (24/7)" }
    }

    @After
    fun destroyService() {
        service?.destroy()
    }

    @Test
    fun toggleStartsTheServiceWithTheSettingsAndShowsItRunning() {
        startTracking()
        val prefs = app.getSharedPreferences("gps_tracker_prefs", Context.MODE_PRIVATE)
        assertEquals("truck-7", prefs.getString("DEVICE_ID", null))
        assertEquals("http://127.0.0.1:9/api-telemetry.php?action=report", prefs.getString("SERVER_URL", null))
        assertEquals("ACTION_START_TRACKING", startIntent!!.action)
        assertEquals("truck-7", startIntent!!.getStringExtra("DEVICE_ID"))
        // A blank interval falls back to 10 s.
        assertEquals(10L, startIntent!!.getLongExtra("INTERVAL_SEC", 0))

        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
        // A 10 s interval must give exactly one GPS request of 10 000 ms.
        assertEquals(10_000L, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)
        assertTrue(LocationTrackerService.isServiceRunning.value)
        assertEquals(app.getString(R.string.btn_stop), binding.btnToggleTracking.text)
        // The URL field is locked while tracking runs.
        assertFalse(binding.etServerUrl.isEnabled)
    }

    @Test
    fun secondTapStopsTheService() {
        startTracking()
        binding.btnToggleTracking.performClick()
        // The stop intent goes to the same instance, as Android would deliver it to the running
        // service.
        deliverToService(service)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertFalse(LocationTrackerService.isServiceRunning.value)
        // No GPS request may remain registered after stopping.
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        waitUntil { binding.tvServiceStatus.text == "SERVICIO DETENIDO" }
        assertEquals(app.getString(R.string.btn_start), binding.btnToggleTracking.text)
        assertTrue(binding.etServerUrl.isEnabled)
    }

    @Test
    fun emptyDeviceIdToastsAndStartsNothing() {
        binding = openDashboard().second
        // An ID of spaces counts as empty, so the tap only toasts.
        binding.etDeviceId.setText("  ")
        binding.btnToggleTracking.performClick()
        assertEquals("Por favor completa la URL y el ID de dispositivo", ShadowToast.getTextOfLatestToast())
        // Nothing may have been started.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun eachFixShowsOnTheDashboard() {
        startTracking()
        sendFix(40.4168, -3.7038)
        waitUntil { binding.tvCoordinates.text == "Lat: 40.416800, Lon: -3.703800" }
        // sendFix sends 10 m/s, and 10 × 3.6 gives the 36.0 km/h shown. The 4.5 m accuracy and
        // 120.0 m altitude below also come from sendFix.
        assertEquals("🚀 Vel: 36.0 km/h", binding.tvSpeed.text)
        assertEquals("🎯 Prec: ±4.5 m", binding.tvAccuracy.text)
        assertEquals("⛰️ Alt: 120.0 m", binding.tvAltitude.text)
    }

    @Test
    fun fixesStayQueuedWhileTheServerFailsAndGoOldestFirstOnceItAnswers() {
        val received = mutableListOf<String>()
        var attempts = 0
        // The server starts out failing with 503. Bodies are recorded only while it answers 200.
        var status = 503
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            // The handler runs on the server's thread, so the counters are shared under this lock
            // with the test thread.
            synchronized(received) {
                attempts++
                if (status == 200) received += body
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
        try {
            startTracking("http://127.0.0.1:${server.address.port}/api-telemetry.php?action=report")
            sendFix(1.0, 2.0)
            // One attempt answered 503, so the fix stays queued: 1 pending, 0 sent.
            waitUntil { synchronized(received) { attempts == 1 } && binding.tvPendingCount.text == "📥 En cola: 1" }
            assertEquals("📤 Enviados: 0", binding.tvSyncedCount.text)

            // Once the server accepts, the second fix's upload run sends the queued first fix and
            // then the new one, in that order.
            synchronized(received) { status = 200 }
            sendFix(3.0, 4.0)
            waitUntil { binding.tvPendingCount.text == "📥 En cola: 0" && binding.tvSyncedCount.text == "📤 Enviados: 2" }
            assertEquals(2, received.size)
            assertTrue(received[0], received[0].contains("device_id=truck-7") && received[0].contains("lat=1.0"))
            // No network was made available in this test, so the label sent is offline.
            assertTrue(received[0], received[0].contains("network=offline"))
            assertTrue(received[1], received[1].contains("lat=3.0"))
        } finally {
            // The server is stopped even when an assertion fails, so its thread does not outlive
            // the test.
            server.stop(0)
        }
    }
}
