/*
 * Checks the queue's order and its sync bookkeeping against a fresh Room database.
 */
package com.jalravia.gpsredundant.data

import com.jalravia.gpsredundant.freshDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueueTest {

    private fun fix(time: Long) = LocationEntity(
        deviceId = "truck-7", latitude = 1.0, longitude = 2.0, speed = 0f, accuracy = 5f, altitude = 0.0, timestamp = time
    )

    @Test
    fun storedFixesArePendingOldestFirstUntilMarkedSent() = runBlocking {
        val dao = freshDatabase().locationDao()
        // The newer fix goes in first, so the oldest-first result must come from the ORDER BY
        // timestamp, not from insertion order.
        dao.insert(fix(2_000))
        dao.insert(fix(1_000))
        // first() takes the count the Flow currently holds.
        assertEquals(2, dao.observeUnsyncedCount().first())
        val pending = dao.getUnsynced()
        assertEquals(listOf(1_000L, 2_000L), pending.map { it.timestamp })

        // Marking the 1 000 row moves the counts from 2 unsynced and 0 synced to 1 and 1.
        dao.markSynced(pending[0].id)
        assertEquals(1, dao.observeUnsyncedCount().first())
        assertEquals(1, dao.getSyncedCount())
        assertEquals(listOf(2_000L), dao.getUnsynced().map { it.timestamp })
    }
}
