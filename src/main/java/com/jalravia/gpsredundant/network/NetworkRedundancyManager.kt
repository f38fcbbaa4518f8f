package com.jalravia.gpsredundant.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Network Redundancy Manager
 * Implements Satellite-first architecture with active cellular backup.
 * Verifies route validity via an HTTP GET probe sent over each network.
 */
class NetworkRedundancyManager(private val context: Context) {

    companion object {
        private const val TAG = "NetworkRedundancy"
        /**
         * Applies to connect and read separately, so one probe plus its fallback can take about 10
         * s per network, not counting DNS.
         */
        private const val PROBE_TIMEOUT_MS = 2500L
    }

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Stays OFFLINE until a probe succeeds over some network.
     */
    private val _networkState = MutableStateFlow(ActiveNetworkType.OFFLINE)
    val networkState: StateFlow<ActiveNetworkType> = _networkState.asStateFlow()

    private var currentWifiNetwork: Network? = null
    private var currentCellularNetwork: Network? = null

    /** Number of the latest probe run; only that run may set the state. */
    private val latestRun = AtomicInteger()

    private val scope = CoroutineScope(Dispatchers.IO)

    // High availability signal probe client with extremely short timeouts
    private val probeClient = OkHttpClient.Builder()
        .dns(ResilientDns())
        .connectTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Placed after scope and probeClient so callbacks arriving right away find both initialized.
     */
    init {
        registerNetworkCallbacks()
    }

    private fun registerNetworkCallbacks() {
        val wifiRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

        val cellularRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        connectivityManager.registerNetworkCallback(wifiRequest, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Wi-Fi Interface Connected (Potential Starlink)")
                currentWifiNetwork = network
                evaluateBestNetwork()
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "Wi-Fi Interface Lost")
                // Only clear when the lost network is the stored one, so a late onLost for an
                // older network does not drop a newer one.
                if (currentWifiNetwork == network) currentWifiNetwork = null
                evaluateBestNetwork()
            }
        })

        connectivityManager.registerNetworkCallback(cellularRequest, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Cellular Interface Connected (LTE/5G Backup)")
                currentCellularNetwork = network
                evaluateBestNetwork()
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "Cellular Interface Lost")
                if (currentCellularNetwork == network) currentCellularNetwork = null
                evaluateBestNetwork()
            }
        })
    }

    /**
     * Sends a GET probe to evaluate the WAN route availability for the target domain.
     */
    fun evaluateBestNetwork(serverBaseUrl: String = "https://fleet-host.example") {
        // Each call launches its own probe run; when several overlap, only the latest sets the state.
        val run = latestRun.incrementAndGet()
        scope.launch {
            // 1. Try Starlink (Wi-Fi) first if active
            val wifi = currentWifiNetwork
            if (wifi != null) {
                if (probeNetwork(wifi, "${serverBaseUrl.trimEnd('/')}/api-telemetry.php?action=devices")) {
                    Log.i(TAG, "🛰️ Primary link ACTIVE: Starlink Wi-Fi with verified satellite WAN")
                    if (run == latestRun.get()) _networkState.value = ActiveNetworkType.STARLINK_WIFI
                    // Returning here skips the cellular probe, so working Wi-Fi always wins over
                    // cellular.
                    return@launch
                } else {
                    Log.w(TAG, "⚠️ Wi-Fi connected to Starlink router but satellite WAN is DOWN (Obstructed/No Route)")
                }
            }

            // 2. Try Cellular fallback
            val cellular = currentCellularNetwork
            if (cellular != null) {
                if (probeNetwork(cellular, "${serverBaseUrl.trimEnd('/')}/api-telemetry.php?action=devices")) {
                    Log.i(TAG, "📶 Backup link ACTIVE: Red Celular (4G/5G) engaged")
                    if (run == latestRun.get()) _networkState.value = ActiveNetworkType.CELLULAR_LTE
                    return@launch
                }
            }

            // 3. Total blackout - Local Queueing mode
            Log.w(TAG, "❌ Total Blackout: No active WAN route available. Queuing to Room database.")
            // Reached when neither network is known or every probe failed.
            if (run == latestRun.get()) _networkState.value = ActiveNetworkType.OFFLINE
        }
    }

    /**
     * Sends a tiny static probe directly over the selected Android NetworkInterface.
     */
    private suspend fun probeNetwork(network: Network, probeUrl: String): Boolean = withContext(Dispatchers.IO) {
        // Skip networks that Android reports as lacking internet capability
        val caps = connectivityManager.getNetworkCapabilities(network)
        // A null capabilities result does not block the probe; only an explicit lack of internet
        // capability does.
        if (caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return@withContext false
        }
        try {
            // Build explicit socket factory bound strictly to this target interface
            val boundClient = probeClient.newBuilder()
                .socketFactory(network.socketFactory)
                .build()

            val request = Request.Builder()
                .url(probeUrl)
                .get()
                .build()

            // 200..399 also accepts redirects. A 4xx or 5xx answer returns false here; only
            // exceptions reach the fallback.
            boundClient.newCall(request).execute().use { response ->
                // A 2xx or 3xx response from the target server means WAN routing is active
                return@withContext response.isSuccessful || response.code in 200..399
            }
        } catch (e: Exception) {
            // Also try common fallback endpoints (e.g. google connectivity checks if domain unreachable)
            try {
                // Checks general internet reach over the same network when the server itself could
                // not be reached; only the check's own 204 counts, as a captive portal answers with
                // a redirect or its login page.
                val fallbackRequest = Request.Builder()
                    .url("http://connectivitycheck.gstatic.com/generate_204")
                    .get()
                    .build()
                val boundClient = probeClient.newBuilder().socketFactory(network.socketFactory).build()
                boundClient.newCall(fallbackRequest).execute().use { res ->
                    return@withContext res.code == 204
                }
            } catch (ex: Exception) {
                // Both attempts failing counts as no route on this network.
                return@withContext false
            }
        }
    }

    /**
     * Returns standard OkHttpClient factory mapped to current active network
     * to execute standard fleet uploads.
     */
    fun getBoundHttpClient(): OkHttpClient {
        // A new client is built on every call.
        val builder = OkHttpClient.Builder()
            .dns(ResilientDns())
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)

        // In OFFLINE, or when the stored network is null, the default socket factory is kept and
        // uploads take the system default route.
        when (_networkState.value) {
            ActiveNetworkType.STARLINK_WIFI -> {
                currentWifiNetwork?.let { builder.socketFactory(it.socketFactory) }
            }
            ActiveNetworkType.CELLULAR_LTE -> {
                currentCellularNetwork?.let { builder.socketFactory(it.socketFactory) }
            }
            else -> {}
        }
        return builder.build()
    }
}
