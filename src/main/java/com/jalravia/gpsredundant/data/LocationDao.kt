/*
 * Queue operations over the locations table. Rows go in unsynced, are read back oldest first, and
 * are flipped to synced one id at a time. Both states are counted for the dashboard, the unsynced
 * count as a Room Flow that emits again whenever the table changes.
 */
package com.jalravia.gpsredundant.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LocationDao {
    @Insert
    suspend fun insert(location: LocationEntity): Long

    // Oldest first, so the server receives the track in the order it was recorded.
    @Query("SELECT * FROM locations WHERE isSynced = 0 ORDER BY timestamp, id")
    suspend fun getUnsynced(): List<LocationEntity>

    @Query("UPDATE locations SET isSynced = 1 WHERE id = :id")
    suspend fun markSynced(id: Long)

    @Query("SELECT COUNT(*) FROM locations WHERE isSynced = 0")
    fun observeUnsyncedCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM locations WHERE isSynced = 1")
    suspend fun getSyncedCount(): Int
}
