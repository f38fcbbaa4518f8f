package com.jalravia.gpsredundant

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import com.jalravia.gpsredundant.data.AppDatabase
import com.jalravia.gpsredundant.databinding.ActivityMainBinding
import com.jalravia.gpsredundant.service.LocationTrackerService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Runs the main looper until [done] holds; Room and the probes answer from other threads. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Drops the process-wide database that an earlier test opened, so each test starts empty. */
fun freshDatabase(): AppDatabase {
    AppDatabase::class.java.getDeclaredField("INSTANCE").run {
        isAccessible = true
        (get(null) as AppDatabase?)?.close()
        set(null, null)
    }
    return AppDatabase.getInstance(RuntimeEnvironment.getApplication())
}

/** Opens the dashboard as Android would, with a fresh database, and binds its views for the test. */
fun openDashboard(): Pair<MainActivity, ActivityMainBinding> {
    freshDatabase()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return activity to ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
}

/** Hands the service the next intent that the app started, as Android would: one instance until it stops. */
fun deliverToService(running: ServiceController<LocationTrackerService>?): ServiceController<LocationTrackerService> {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    val service = running ?: Robolectric.buildService(LocationTrackerService::class.java, intent).create()
    service.get().onStartCommand(intent, 0, 1)
    return service
}

/** The GPS device's part: a fix one interval after the last, since LocationManager drops sooner ones. */
fun sendFix(lat: Double, lon: Double, speed: Float = 10f) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    val locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        this.speed = speed
        accuracy = 4.5f
        altitude = 120.0
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
}
