/*
 * Room database class for one table, tb_treinoInfo, at schema version 4. createOpenHelper builds
 * the SQLite helper. Its callbacks create or drop the table and, on each open, keep the database
 * and start the invalidation tracker. clearAllTables empties the table in one transaction off the
 * main thread. infoTreinoDao hands out one shared DAO, built the first time it is asked for.
 */
package com.melritix.claro.mybeat.model.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Room.databaseBuilder loads this class by name. It creates the tb_treinoInfo table that
 * TreinoInfoDao_Impl reads and writes, with TreinoInfo's columns.
 */
@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Built the first time infoTreinoDao is called. It is volatile so that a thread that sees it
     * non-null also sees it fully built.
     */
    private volatile TreinoInfoDao _treinoInfoDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Room keeps this hash in room_master_table and refuses a file written with another one.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // id is a nullable AUTOINCREMENT key, so a row inserted with a null id gets the
                // next id, and SQLite never reuses an id, even after deletes. Every other column
                // is NOT NULL: the date is an integer and every measure is stored as text.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_treinoInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `data` INTEGER NOT NULL, `duracao` TEXT NOT NULL, `idMyBeat` TEXT NOT NULL, `frequenciaMedia` TEXT NOT NULL, `percentualMedio` TEXT NOT NULL, `calorias` TEXT NOT NULL, `zonas` TEXT NOT NULL)");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Room calls this when it rebuilds the schema destructively, and every saved
                // session is lost.
                _db.execSQL("DROP TABLE IF EXISTS `tb_treinoInfo`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Keeps the opened database for RoomDatabase's own calls, then prepares change
                // tracking on it. Both steps run on every open.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
            }
        }, "tb_treinoInfo-4", "tb_treinoInfo-4");
        // configuration.name is the database file name. Room passes null for an in-memory
        // database.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only tb_treinoInfo is watched, so observers hear of writes to that table alone.
        return new InvalidationTracker(this, "tb_treinoInfo");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        super.beginTransaction();
        try {
            // If the delete throws, setTransactionSuccessful is skipped and endTransaction in the
            // finally block rolls the delete back.
            super.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `tb_treinoInfo`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public TreinoInfoDao infoTreinoDao() {
        // Double-checked locking. The unlocked read serves every call after the first, and the
        // second check inside the lock stops two threads that both saw null from each building a
        // DAO.
        if (_treinoInfoDao != null) {
            return _treinoInfoDao;
        } else {
            synchronized (this) {
                if (_treinoInfoDao == null) {
                    _treinoInfoDao = new TreinoInfoDao_Impl(this);
                }
                return _treinoInfoDao;
            }
        }
    }
}
