/*
 * Room database with a single table of queued GPS fixes. It is built lazily once per process, and
 * every caller shares that one instance.
 */
package com.jalravia.gpsredundant.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [LocationEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun locationDao(): LocationDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // One database for the whole process, shared by the dashboard and the service.
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // The second null check inside the lock covers two threads that both saw null. The
                // first to enter builds and stores the database; the second reuses it.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "gps_tracker.db")
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
