/*
 * Foreground service driven by start and stop intents. Each GPS fix is published to a shared flow,
 * stored in Room and followed by an upload run over the whole queue. The run uses the HTTP client
 * and network label taken from the application's redundancy manager. A mutex lets one run go at a
 * time. Listener registration, the notification and the running flag are set up in startTracking
 * and undone in stopTracking or onDestroy.
 */
package com.jalravia.gpsredundant.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.jalravia.gpsredundant.TrackerApplication
import com.jalravia.gpsredundant.data.AppDatabase
import com.jalravia.gpsredundant.data.LocationEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.FormBody
import okhttp3.Request

/**
 * Foreground service that records GPS fixes, queues them in Room and sends the queue to the
 * telemetry server over the network that NetworkRedundancyManager chose.
 */
class LocationTrackerService : Service() {

    companion object {
        private const val TAG = "LocationTracker"
        private const val CHANNEL_ID = "gps_tracking"
        private const val NOTIFICATION_ID = 1

        /**
         * These flows live in the companion, so anything in the process can read the running flag
         * and last fix without binding to the service, and they outlast a single service instance.
         */
        private val _isServiceRunning = MutableStateFlow(false)
        val isServiceRunning: StateFlow<Boolean> = _isServiceRunning.asStateFlow()

        private val _lastLocation = MutableStateFlow<Location?>(null)
        val lastLocation: StateFlow<Location?> = _lastLocation.asStateFlow()
    }

    /**
     * SupervisorJob keeps one failed insert or upload coroutine from cancelling the scope, so
     * later fixes still run. The IO dispatcher suits the Room calls and OkHttp's blocking execute.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // One upload at a time, so overlapping fixes never send the same queued row twice.
    private val uploadLock = Mutex()
    /**
     * The listener is kept in a field because removeUpdates must receive the same object that
     * requestLocationUpdates registered.
     */
    private val locationListener = LocationListener { onLocation(it) }
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    private val dao by lazy { AppDatabase.getInstance(this).locationDao() }
    /**
     * Both stay empty until startTracking runs, and a missing extra also leaves them empty.
     */
    private var serverUrl = ""
    private var deviceId = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action changes nothing, but the service still asks for
        // redelivery.
        when (intent?.action) {
            "ACTION_START_TRACKING" -> startTracking(intent)
            "ACTION_STOP_TRACKING" -> stopTracking()
        }
        // If the system kills the service, the last intent comes again and tracking resumes as it was.
        return START_REDELIVER_INTENT
    }

    @SuppressLint("MissingPermission")
    private fun startTracking(intent: Intent) {
        serverUrl = intent.getStringExtra("SERVER_URL").orEmpty()
        deviceId = intent.getStringExtra("DEVICE_ID").orEmpty()
        // A missing extra means 10 s, which becomes 10 000 ms for the location request.
        val intervalSec = intent.getLongExtra("INTERVAL_SEC", 10L)

        // On Android 8 and later a notification needs its channel to exist, and creating a channel
        // whose ID already exists adds no second channel.
        val channel = NotificationChannel(CHANNEL_ID, "Rastreo GPS", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Rastreo GPS activo")
            .setContentText("Enviando ubicación cada $intervalSec s a $serverUrl")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)

        // Removing first means a repeated start intent, for example with a new interval, replaces
        // the registration instead of adding a second one.
        locationManager.removeUpdates(locationListener)
        // A minimum distance of 0 delivers fixes even when the device is standing still. The main
        // looper makes onLocation run on the main thread, so the launch below moves the database
        // and network work off it.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, intervalSec * 1000L, 0f, locationListener, Looper.getMainLooper()
        )
        _isServiceRunning.value = true
    }

    private fun stopTracking() {
        // Updates stop before the service stops itself, so no fix arrives during shutdown.
        locationManager.removeUpdates(locationListener)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        _isServiceRunning.value = false
    }

    private fun onLocation(location: Location) {
        // The last fix is published at once, before it is stored or sent.
        _lastLocation.value = location
        scope.launch {
            dao.insert(
                LocationEntity(
                    deviceId = deviceId,
                    latitude = location.latitude,
                    longitude = location.longitude,
                    speed = location.speed,
                    accuracy = location.accuracy,
                    altitude = location.altitude,
                    timestamp = location.time
                )
            )
            // Each fix starts a run over the whole queue, so rows left behind by an earlier
            // failure are retried here, ahead of the new one.
            uploadPending()
        }
    }

    /**
     * Sends the queued fixes oldest first; the first failure stops the run and leaves it and the
     * rest queued for the next fix.
     */
    private suspend fun uploadPending() = uploadLock.withLock {
        // The manager is read from the application, which creates it in onCreate before any
        // service starts.
        val redundancyManager = (application as TrackerApplication).redundancyManager
        val client = redundancyManager.getBoundHttpClient()
        // The network label is read once per run and sent with every row in it. It names the
        // network in use at upload time, not the one when the fix was recorded.
        val network = redundancyManager.networkState.value.code
        // The unsynced list is read once. A fix inserted during this run waits on the lock and is
        // picked up by its own run afterwards.
        for (fix in dao.getUnsynced()) {
            val body = FormBody.Builder()
                .add("device_id", fix.deviceId)
                .add("lat", fix.latitude.toString())
                .add("lon", fix.longitude.toString())
                .add("speed", fix.speed.toString())
                .add("accuracy", fix.accuracy.toString())
                .add("altitude", fix.altitude.toString())
                .add("timestamp", fix.timestamp.toString())
                .add("network", network)
                .build()
            // Only a 2xx response counts as sent, and use closes the response either way.
            // Exceptions thrown while building the request, such as one for an unparseable URL,
            // are caught here too.
            val sent = try {
                client.newCall(Request.Builder().url(serverUrl).post(body).build()).execute().use { it.isSuccessful }
            } catch (e: Exception) {
                Log.w(TAG, "Upload failed, fix stays queued: ${e.message}")
                false
            }
            // Breaking at the first failure keeps the order: a later row is never marked sent
            // while an earlier one is still queued.
            if (!sent) break
            // A row is marked only after the server accepted it. If the process dies between the
            // two steps, that row is sent again.
            dao.markSynced(fix.id)
        }
    }

    override fun onDestroy() {
        locationManager.removeUpdates(locationListener)
        // Cancelling the scope stops any insert or upload still in flight.
        scope.cancel()
        _isServiceRunning.value = false
        super.onDestroy()
    }
}
