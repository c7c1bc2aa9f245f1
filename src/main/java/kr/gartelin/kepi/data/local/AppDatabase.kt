/*
 * Holds one process-wide Room database for raw_events, built lazily by getInstance.
 */
package kr.gartelin.kepi.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import kr.gartelin.kepi.data.model.RawEventEntity

/**
 * With no migrations added, a version bump makes Room drop and recreate tables, losing stored
 * events.
 */
@Database(entities = [RawEventEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun rawEventDao(): RawEventDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * The second null check inside synchronized stops two racing threads from building
         * separate instances.
         */
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "kepi_db",
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
    }
}
