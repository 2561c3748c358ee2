/*
 * Provides one process-wide Room database over the catalog, tag record and tag event tables, with
 * a DAO accessor for each; get builds it lazily and reuses it.
 */
package com.telletia.nfc.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Room database holding catalog options, tag records and tag events.
 */
@Database(
    entities = [CatalogOptionEntity::class, TagRecordEntity::class, TagEventEntity::class],
    version = 3,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun catalogDao(): CatalogDao
    abstract fun tagRecordDao(): TagRecordDao
    abstract fun tagEventDao(): TagEventDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            // Checked again under the lock so two racing threads build only one instance; a
            // version change without a migration drops and recreates all tables.
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "clearflow-nfc.db",
            ).fallbackToDestructiveMigration().build().also { instance = it }
        }
    }
}
