/*
 * Drives the redundancy manager through shadowed Wi-Fi and cellular networks and a loopback HTTP
 * server. After each evaluateBestNetwork call it checks the dashboard chip's label, its stroke
 * colour and the first character of the detail text. Network capabilities, the server and the
 * JVM-wide proxy are switched between steps to produce each expected state.
 */
package com.jalravia.gpsredundant.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.jalravia.gpsredundant.R
import com.jalravia.gpsredundant.TrackerApplication
import com.jalravia.gpsredundant.openDashboard
import com.jalravia.gpsredundant.waitUntil
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProxySelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkRedundancyTest {

    /**
     * Each network's capabilities carry its transport type, plus the INTERNET capability only when
     * asked.
     */
    private fun capabilities(transport: Int, internet: Boolean) = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(transport)
        if (internet) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    @Test
    fun wifiWinsCellularTakesOverAndOfflineWhenNoneAnswers() {
        // Port 0 makes the system pick a free port. The handler answers 200 with no body.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api-telemetry.php") { it.sendResponseHeaders(200, -1); it.close() }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val (activity, binding) = openDashboard()
        val manager = (activity.application as TrackerApplication).redundancyManager
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val wifi = ShadowNetwork.newInstance(1)
        val cellular = ShadowNetwork.newInstance(2)
        // The helper first waits for the chip label, because the state is set off the main thread.
        // Only then does it compare the colour and the detail prefix.
        fun assertChip(state: ActiveNetworkType, stroke: Int, detail: String) {
            waitUntil { binding.chipNetworkStatus.text == state.displayName }
            assertEquals(activity.getColor(stroke), binding.chipNetworkStatus.chipStrokeColor!!.defaultColor)
            assertTrue(binding.tvRedundancyDetail.text.startsWith(detail))
        }

        // Both come up without internet, so the callbacks' own probes end before any connection.
        connectivity.setNetworkCapabilities(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI, false))
        connectivity.setNetworkCapabilities(cellular, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, false))
        // The destructuring expects exactly two registered callbacks. Sorted by class name, they
        // are used as the Wi-Fi one and then the cellular one.
        val (wifiCallback, cellularCallback) = connectivity.networkCallbacks.sortedBy { it.javaClass.name }
        wifiCallback.onAvailable(wifi)
        cellularCallback.onAvailable(cellular)
        // The short sleep gives those first probes time to end before the capabilities change.
        Thread.sleep(200)

        // With both networks now offering internet and the server answering, Wi-Fi is expected to
        // win.
        connectivity.setNetworkCapabilities(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI, true))
        connectivity.setNetworkCapabilities(cellular, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, true))
        manager.evaluateBestNetwork(base)
        assertChip(ActiveNetworkType.STARLINK_WIFI, R.color.starlink_cyan, "🟢")

        // A captive portal (a proxy here) blocks the server and answers the connectivity check with its login page.
        server.createContext("/generate_204") { it.sendResponseHeaders(200, -1); it.close() }
        // The default ProxySelector is JVM-wide, so it is saved here and restored in finally.
        // Later tests would otherwise go through the proxy.
        val system = ProxySelector.getDefault()
        // Every request is now routed to the loopback server as a proxy, and /generate_204 answers
        // 200 instead of 204. The expected result is offline.
        ProxySelector.setDefault(ProxySelector.of(server.address))
        try {
            manager.evaluateBestNetwork()
            assertChip(ActiveNetworkType.OFFLINE, R.color.error_red, "🔴")
        } finally {
            ProxySelector.setDefault(system)
        }

        // Wi-Fi losing internet while cellular keeps it should hand the chip to cellular.
        connectivity.setNetworkCapabilities(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI, false))
        manager.evaluateBestNetwork(base)
        assertChip(ActiveNetworkType.CELLULAR_LTE, R.color.cellular_indigo, "🔵")

        // With the server stopped, no network answers and the state falls back to offline.
        server.stop(0)
        manager.evaluateBestNetwork(base)
        assertChip(ActiveNetworkType.OFFLINE, R.color.error_red, "🔴")
    }
}
