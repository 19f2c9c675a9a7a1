/*
 * Declares the Room database over the two entity tables at schema version 2 and hands out one
 * shared instance held in the companion object.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [MatchedPartnerEntity::class, UserPrefsEntity::class],
    version = 2,
    exportSchema = false
)
abstract class VoxAnonDatabase : RoomDatabase() {
    abstract fun voxAnonDao(): VoxAnonDao

    companion object {
        @Volatile
        private var INSTANCE: VoxAnonDatabase? = null

        fun getInstance(context: Context): VoxAnonDatabase {
            // The second check inside synchronized stops two threads from each building a
            // database. If no migration reaches version 2, the tables are dropped and rebuilt, and
            // stored rows are lost.
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    VoxAnonDatabase::class.java,
                    "vox_anon_db"
                )
                .fallbackToDestructiveMigration(true)
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
