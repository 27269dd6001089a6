/*
 * Stores, deletes and reads workout records in the tb_treinoInfo table through the Room database
 * passed to the constructor. The constructor builds two reusable statement adapters: one writes
 * all eight columns with INSERT OR REPLACE, and one deletes by id. insert and delete run these
 * adapters inside a transaction on the shared database. The three read methods each take a pooled
 * query, run it through DBUtil and map cursor columns onto TreinoInfo setters or an int. They
 * close the cursor and release the query in a finally block, so neither outlives the call.
 */
package com.melritix.claro.mybeat.model.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class TreinoInfoDao_Impl implements TreinoInfoDao {
    /**
     * Every method uses this database, and both adapters are built on it, so their writes join the
     * transactions opened in insert and delete.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<TreinoInfo> __insertionAdapterOfTreinoInfo;
    private final EntityDeletionOrUpdateAdapter<TreinoInfo> __deletionAdapterOfTreinoInfo;

    public TreinoInfoDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTreinoInfo = new EntityInsertionAdapter<TreinoInfo>(__db) {
            @Override
            public String createQuery() {
                // With REPLACE, a row that conflicts on a unique key such as an existing id is
                // overwritten instead of failing. The placeholder order must match the bind
                // indexes below, from 1 for id to 8 for zonas.
                return "INSERT OR REPLACE INTO `tb_treinoInfo` (`id`,`data`,`duracao`,`idMyBeat`,`frequenciaMedia`,`percentualMedio`,`calorias`,`zonas`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TreinoInfo value) {
                // Each nullable field binds SQL NULL instead of a value, so that column is stored
                // as NULL.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
                // data comes from a primitive long, so it is always bound as a number and never as
                // NULL.
                statement.bindLong(2, value.getData());
                if (value.getDuracao() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getDuracao());
                }
                if (value.getIdMyBeat() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getIdMyBeat());
                }
                if (value.getFrequenciaMedia() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getFrequenciaMedia());
                }
                if (value.getPercentualMedio() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getPercentualMedio());
                }
                if (value.getCalorias() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getCalorias());
                }
                if (value.getZonas() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getZonas());
                }
            }
        };
        // The delete matches only on the id column. Every other field of the object passed in is
        // ignored.
        this.__deletionAdapterOfTreinoInfo = new EntityDeletionOrUpdateAdapter<TreinoInfo>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `tb_treinoInfo` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TreinoInfo value) {
                // When the id is null, the clause `id = ?` compares against NULL, which is never
                // true in SQL, so no row is removed.
                if (value.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, value.getId());
                }
            }
        };
    }

    @Override
    public void insert(final TreinoInfo treinoInfo) {
        // Refuses to run while a suspending Room transaction is active on this thread.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfTreinoInfo.insert(treinoInfo);
            // The transaction commits only when it is marked successful before endTransaction. If
            // the insert throws, this line is skipped and the finally block ends the transaction
            // without committing.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final TreinoInfo treinoInfo) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle runs the delete for this object and returns how many rows it affected. That
            // count is discarded here.
            __deletionAdapterOfTreinoInfo.handle(treinoInfo);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<TreinoInfo> getAll() {
        // Rows come back in descending order of the data column. For example, rows with data 100,
        // 300 and 200 are returned as 300, 200, 100.
        final String _sql = "SELECT * FROM tb_treinoInfo ORDER BY data DESC";
        // The query has zero bind arguments. It is taken from Room's statement pool, so it must be
        // released in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // The cursor is used as returned, without copying it into memory, and no cancellation
        // signal is passed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop. If a column is
            // missing, the lookup throws instead of reading the wrong field.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final int _cursorIndexOfDuracao = CursorUtil.getColumnIndexOrThrow(_cursor, "duracao");
            final int _cursorIndexOfIdMyBeat = CursorUtil.getColumnIndexOrThrow(_cursor, "idMyBeat");
            final int _cursorIndexOfFrequenciaMedia = CursorUtil.getColumnIndexOrThrow(_cursor, "frequenciaMedia");
            final int _cursorIndexOfPercentualMedio = CursorUtil.getColumnIndexOrThrow(_cursor, "percentualMedio");
            final int _cursorIndexOfCalorias = CursorUtil.getColumnIndexOrThrow(_cursor, "calorias");
            final int _cursorIndexOfZonas = CursorUtil.getColumnIndexOrThrow(_cursor, "zonas");
            // The list is sized to the row count so it does not have to grow while it is filled.
            final List<TreinoInfo> _result = new ArrayList<TreinoInfo>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final TreinoInfo _item;
                _item = new TreinoInfo();
                final Long _tmpId;
                // Only id is checked for NULL, because it maps to a nullable Long. The String
                // columns come back as null from getString when the stored value is NULL.
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final long _tmpData;
                // data is read without a NULL check, because the entity field is a primitive long.
                _tmpData = _cursor.getLong(_cursorIndexOfData);
                _item.setData(_tmpData);
                final String _tmpDuracao;
                _tmpDuracao = _cursor.getString(_cursorIndexOfDuracao);
                _item.setDuracao(_tmpDuracao);
                final String _tmpIdMyBeat;
                _tmpIdMyBeat = _cursor.getString(_cursorIndexOfIdMyBeat);
                _item.setIdMyBeat(_tmpIdMyBeat);
                final String _tmpFrequenciaMedia;
                _tmpFrequenciaMedia = _cursor.getString(_cursorIndexOfFrequenciaMedia);
                _item.setFrequenciaMedia(_tmpFrequenciaMedia);
                final String _tmpPercentualMedio;
                _tmpPercentualMedio = _cursor.getString(_cursorIndexOfPercentualMedio);
                _item.setPercentualMedio(_tmpPercentualMedio);
                final String _tmpCalorias;
                _tmpCalorias = _cursor.getString(_cursorIndexOfCalorias);
                _item.setCalorias(_tmpCalorias);
                final String _tmpZonas;
                _tmpZonas = _cursor.getString(_cursorIndexOfZonas);
                _item.setZonas(_tmpZonas);
                _result.add(_item);
            }
            // An empty table produces an empty list, not null.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public TreinoInfo getById(final long id) {
        // The id is bound as a number and compared with LIKE against each row's id. Only the first
        // matching row is used.
        final String _sql = "SELECT * FROM tb_treinoInfo WHERE id LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final int _cursorIndexOfDuracao = CursorUtil.getColumnIndexOrThrow(_cursor, "duracao");
            final int _cursorIndexOfIdMyBeat = CursorUtil.getColumnIndexOrThrow(_cursor, "idMyBeat");
            final int _cursorIndexOfFrequenciaMedia = CursorUtil.getColumnIndexOrThrow(_cursor, "frequenciaMedia");
            final int _cursorIndexOfPercentualMedio = CursorUtil.getColumnIndexOrThrow(_cursor, "percentualMedio");
            final int _cursorIndexOfCalorias = CursorUtil.getColumnIndexOrThrow(_cursor, "calorias");
            final int _cursorIndexOfZonas = CursorUtil.getColumnIndexOrThrow(_cursor, "zonas");
            final TreinoInfo _result;
            // Only the first row is mapped. When no row matches, the method returns null, so
            // callers must handle a missing workout.
            if(_cursor.moveToFirst()) {
                _result = new TreinoInfo();
                final Long _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                _result.setId(_tmpId);
                final long _tmpData;
                _tmpData = _cursor.getLong(_cursorIndexOfData);
                _result.setData(_tmpData);
                final String _tmpDuracao;
                _tmpDuracao = _cursor.getString(_cursorIndexOfDuracao);
                _result.setDuracao(_tmpDuracao);
                final String _tmpIdMyBeat;
                _tmpIdMyBeat = _cursor.getString(_cursorIndexOfIdMyBeat);
                _result.setIdMyBeat(_tmpIdMyBeat);
                final String _tmpFrequenciaMedia;
                _tmpFrequenciaMedia = _cursor.getString(_cursorIndexOfFrequenciaMedia);
                _result.setFrequenciaMedia(_tmpFrequenciaMedia);
                final String _tmpPercentualMedio;
                _tmpPercentualMedio = _cursor.getString(_cursorIndexOfPercentualMedio);
                _result.setPercentualMedio(_tmpPercentualMedio);
                final String _tmpCalorias;
                _tmpCalorias = _cursor.getString(_cursorIndexOfCalorias);
                _result.setCalorias(_tmpCalorias);
                final String _tmpZonas;
                _tmpZonas = _cursor.getString(_cursorIndexOfZonas);
                _result.setZonas(_tmpZonas);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released even when mapping throws. This
            // mirrors getAll.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countTreinos() {
        // count(id) counts only rows whose id is not NULL.
        final String _sql = "SELECT count(id) FROM tb_treinoInfo";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // An aggregate query without GROUP BY always returns exactly one row. The 0 fallback
            // covers only a cursor that unexpectedly has no rows.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            // This cleanup runs whether the count succeeds or throws, so the pooled query always
            // goes back to Room.
            _cursor.close();
            _statement.release();
        }
    }
}
