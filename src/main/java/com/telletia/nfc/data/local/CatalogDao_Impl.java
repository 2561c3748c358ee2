/*
 * Stores catalog options in Room. Each option belongs to a field and carries a code, a label, an
 * optional parent code, a sort order and the catalog version it came from. Writes go through the
 * insertion adapter or the shared DELETE statement inside a write transaction. Reads build a
 * RoomSQLiteQuery, run it through CoroutinesRoom and turn the cursor into entities with readAll.
 * The one-shot reads share list(), which releases each query after one use. observeByField instead
 * keeps its bound query and re-runs it each time catalog_option changes.
 */
package com.telletia.nfc.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CatalogDao_Impl implements CatalogDao {
  // The database every statement here runs on; its invalidation tracker is what re-triggers the
  // Flow returned by observeByField.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insertAll call rather than recompiled per
  // call.
  private final EntityInsertionAdapter<CatalogOptionEntity> __insertionAdapterOfCatalogOptionEntity;

  // Shared DELETE statement, acquired and released around each clear call so one compiled
  // statement is reused.
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public CatalogDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCatalogOptionEntity = new EntityInsertionAdapter<CatalogOptionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // REPLACE overwrites a row with the same id; the placeholder order matches bind below.
        return "INSERT OR REPLACE INTO `catalog_option` (`id`,`field`,`code`,`label`,`parentCode`,`sortOrder`,`catalogVersion`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CatalogOptionEntity entity) {
        // Columns 1 to 4 go through bindString with no null check, so id, field, code and label
        // must be non-null; parentCode is the only text column that can be NULL.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getField());
        statement.bindString(3, entity.getCode());
        statement.bindString(4, entity.getLabel());
        if (entity.getParentCode() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getParentCode());
        }
        // sortOrder and catalogVersion are ints, widened to long for bindLong.
        statement.bindLong(6, entity.getSortOrder());
        statement.bindLong(7, entity.getCatalogVersion());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM catalog_option";
        return _query;
      }
    };
  }

  // Inserts every option in one write transaction, replacing rows that share an id.
  @Override
  public Object insertAll(final List<CatalogOptionEntity> options,
      final Continuation<? super Unit> $completion) {
    // The true argument asks Room for its transaction dispatcher, so this write does not
    // interleave with another transactional call.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // One transaction covers the whole list: if any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row. Inserting three options where the third
        // fails therefore leaves the table as it was.
        __db.beginTransaction();
        try {
          __insertionAdapterOfCatalogOptionEntity.insert(options);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes every option, of every version.
  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquired before the transaction and released in the outer finally, so the statement goes
        // back even if beginTransaction or the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        try {
          __db.beginTransaction();
          try {
            // Deletes all rows regardless of field or catalogVersion; the affected-row count is
            // ignored.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits the options of one field, and again after each change to catalog_option.
  @Override
  public Flow<List<CatalogOptionEntity>> observeByField(final String field) {
    final String _sql = "SELECT * FROM catalog_option WHERE field = ? ORDER BY sortOrder ASC";
    // The 1 is the number of ? placeholders; the field is bound once here and reused on every
    // re-run of the query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, field);
    // The read runs with no transaction around it (false). Room watches the listed table name, so
    // any insert, replace or delete in catalog_option causes a fresh emission, even when it
    // touched other fields.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"catalog_option"}, new Callable<List<CatalogOptionEntity>>() {
      @Override
      @NonNull
      public List<CatalogOptionEntity> call() throws Exception {
        // readAll closes each cursor, but the statement itself is kept for the next emission.
        return readAll(DBUtil.query(__db, _statement, false, null));
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getAll(final Continuation<? super List<CatalogOptionEntity>> $completion) {
    // Takes no arguments, hence 0 placeholders; rows are grouped by field and ordered by sortOrder
    // within each field.
    final String _sql = "SELECT * FROM catalog_option ORDER BY field, sortOrder ASC";
    return list(RoomSQLiteQuery.acquire(_sql, 0), $completion);
  }

  @Override
  public Object getByVersion(final int version,
      final Continuation<? super List<CatalogOptionEntity>> $completion) {
    // Keeps only one catalog version, in the same field then sortOrder order as getAll.
    final String _sql = "SELECT * FROM catalog_option WHERE catalogVersion = ? ORDER BY field, sortOrder ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, version);
    return list(_statement, $completion);
  }

  // The highest stored catalog version, or null when the table is empty (MAX gives NULL then).
  @Override
  public Object currentVersion(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT MAX(catalogVersion) FROM catalog_option";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets cancelling the calling coroutine interrupt the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The aggregate yields a row even for an empty table. The isNull check is what returns
          // null there instead of the 0 that getInt would give.
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getInt(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released here, after the cursor, because this query does not go through list().
          _statement.release();
        }
      }
    }, $completion);
  }

  // Runs a one-shot list query and releases its statement afterwards.
  private Object list(final RoomSQLiteQuery _statement,
      final Continuation<? super List<CatalogOptionEntity>> $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Reads run outside a transaction (false) and with the cancellation signal, so a cancelled
    // caller stops the query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CatalogOptionEntity>>() {
      @Override
      @NonNull
      public List<CatalogOptionEntity> call() throws Exception {
        try {
          return readAll(DBUtil.query(__db, _statement, false, null));
        } finally {
          // Released in finally so a failing query still returns the statement to Room's pool.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reads every row of the cursor, then closes it.
  private static List<CatalogOptionEntity> readAll(final Cursor _cursor) {
    try {
      // Column indexes are looked up by name once per cursor, so the column order of SELECT * does
      // not matter; a missing column throws IllegalArgumentException before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfField = CursorUtil.getColumnIndexOrThrow(_cursor, "field");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfParentCode = CursorUtil.getColumnIndexOrThrow(_cursor, "parentCode");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
      final int _cursorIndexOfCatalogVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "catalogVersion");
      // Presized to the row count; a query that matches nothing yields an empty list, never null.
      final List<CatalogOptionEntity> _result = new ArrayList<CatalogOptionEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpParentCode;
        // parentCode is the only nullable column, so it is checked before getString.
        if (_cursor.isNull(_cursorIndexOfParentCode)) {
          _tmpParentCode = null;
        } else {
          _tmpParentCode = _cursor.getString(_cursorIndexOfParentCode);
        }
        _result.add(new CatalogOptionEntity(_cursor.getString(_cursorIndexOfId),
            _cursor.getString(_cursorIndexOfField), _cursor.getString(_cursorIndexOfCode),
            _cursor.getString(_cursorIndexOfLabel), _tmpParentCode,
            _cursor.getInt(_cursorIndexOfSortOrder), _cursor.getInt(_cursorIndexOfCatalogVersion)));
      }
      return _result;
    } finally {
      // Closed on every path, including a throw from getColumnIndexOrThrow or the entity
      // constructor.
      _cursor.close();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No TypeConverters are needed: every column maps directly to a String or an int.
    return Collections.emptyList();
  }
}
