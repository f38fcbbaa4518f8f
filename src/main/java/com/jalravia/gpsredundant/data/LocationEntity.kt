package com.jalravia.gpsredundant.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One GPS fix in the offline queue; isSynced turns true once the server has accepted it.
 */
@Entity(tableName = "locations")
data class LocationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val deviceId: String,
    val latitude: Double,
    val longitude: Double,
    val speed: Float,
    val accuracy: Float,
    val altitude: Double,
    val timestamp: Long,
    val isSynced: Boolean = false
)
