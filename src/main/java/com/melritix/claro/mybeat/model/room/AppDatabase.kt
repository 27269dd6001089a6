/*
 * Provides one shared Room database for training records. It is built lazily on the first
 * getDatabase call and reused until destroyInstance closes and clears it. Its only table is
 * TreinoInfo, reached through the DAO from infoTreinoDao.
 */
package com.melritix.claro.mybeat.model.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [TreinoInfo::class], version = 4, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun infoTreinoDao(): TreinoInfoDao

    companion object {
        private var INSTANCE: AppDatabase? = null

        /**
         * Builds the database with the application context, so the cached instance holds no
         * Activity. Queries are allowed on the main thread, and a version change with no migration
         * recreates the database instead of failing.
         */
        fun getDatabase(context: Context): AppDatabase {
            if (INSTANCE == null) {
                synchronized(AppDatabase::class) {
                    INSTANCE = Room.databaseBuilder(
                        context.getApplicationContext(),
                        AppDatabase::class.java, "treino.db"
                    )
                        .allowMainThreadQueries()
                        .fallbackToDestructiveMigration()
                        .build()
                }
            }
            return INSTANCE!!
        }

        /**
         * Closes the instance; the next getDatabase call builds a fresh one.
         */
        fun destroyInstance() {
            INSTANCE?.close()
            INSTANCE = null
        }
    }
}
