package com.jalravia.gpsredundant

import android.app.Application
import com.jalravia.gpsredundant.network.NetworkRedundancyManager

class TrackerApplication : Application() {

    // Created once at start, so the network callbacks run for the whole life of the process.
    lateinit var redundancyManager: NetworkRedundancyManager
        private set

    override fun onCreate() {
        super.onCreate()
        redundancyManager = NetworkRedundancyManager(this)
    }
}
