/*
 * Stores tag events in Room, one row per client event. Each row carries the tag UID, chip type,
 * counter, signature result, bytes written, lock mode, action, record id, time and a synced flag.
 * upsert writes one row, replacing any row it conflicts with. unsynced and countFor select events
 * by kind through the prefix of clientEventId. markSynced sets synced to 1 for a list of ids,
 * which drops them from later unsynced results. Nullable columns go through bindText/bindInt on
 * write and textOrNull/intOrNull on read, so null maps to SQL NULL in both directions.
 */
package com.telletia.nfc.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TagEventDao_Impl implements TagEventDao {
  // The database that every query and transaction runs on.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TagEventEntity> __insertionAdapterOfTagEventEntity;

  public TagEventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Reused by every upsert; with INSERT OR REPLACE, a row that conflicts on a unique key is
    // replaced instead of the insert failing.
    this.__insertionAdapterOfTagEventEntity = new EntityInsertionAdapter<TagEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The placeholder order must match bind indexes 1 to 12 below.
        return "INSERT OR REPLACE INTO `tag_event` (`clientEventId`,`kind`,`tagUid`,`chipType`,`counter`,`signatureValid`,`bytesWritten`,`lockMode`,`action`,`clientRecordId`,`atMillis`,`synced`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TagEventEntity entity) {
        // clientEventId and kind use bindString directly, so they are the only text columns that
        // must be non-null.
        statement.bindString(1, entity.getClientEventId());
        statement.bindString(2, entity.getKind());
        bindText(statement, 3, entity.getTagUid());
        bindText(statement, 4, entity.getChipType());
        // Nullable Integer columns go through bindInt, which writes NULL instead of unboxing.
        bindInt(statement, 5, entity.getCounter());
        // A Boolean is stored as 1 or 0, and null stays NULL.
        final Integer _tmp = entity.getSignatureValid() == null ? null : (entity.getSignatureValid() ? 1 : 0);
        bindInt(statement, 6, _tmp);
        bindInt(statement, 7, entity.getBytesWritten());
        bindText(statement, 8, entity.getLockMode());
        bindText(statement, 9, entity.getAction());
        bindText(statement, 10, entity.getClientRecordId());
        // atMillis and synced are primitives, so they always bind a value; synced is stored as 1
        // or 0.
        statement.bindLong(11, entity.getAtMillis());
        statement.bindLong(12, entity.getSynced() ? 1 : 0);
      }
    };
  }

  // Stores a null String as SQL NULL rather than passing it to bindString.
  private static void bindText(final SupportSQLiteStatement statement, final int index, final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  // Widens to long for bindLong; null becomes SQL NULL instead of an unboxing
  // NullPointerException.
  private static void bindInt(final SupportSQLiteStatement statement, final int index, final Integer value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindLong(index, value);
    }
  }

  @Override
  public Object upsert(final TagEventEntity event, final Continuation<? super Unit> $completion) {
    // The true argument runs the write on Room's transaction dispatcher.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Even a single insert is wrapped in a transaction; a throw skips
        // setTransactionSuccessful, so endTransaction rolls it back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfTagEventEntity.insert(event);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Unsynced events whose clientEventId starts with "<kind>:", oldest first.
  @Override
  public Object unsynced(final String kind,
      final Continuation<? super List<TagEventEntity>> $completion) {
    // The pattern is the kind followed by ':%', so kind "scan" matches "scan:42" but neither
    // "scanner:42" nor a bare "scan". SQLite's LIKE ignores ASCII case by default, so "SCAN:1"
    // also matches.
    final String _sql = "SELECT * FROM tag_event WHERE synced = 0 AND clientEventId LIKE ? || ':%' ORDER BY atMillis ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, kind);
    // Carries cancellation of the calling coroutine into the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TagEventEntity>>() {
      @Override
      @NonNull
      public List<TagEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are resolved by name once per cursor; a missing column throws before any row
          // is read.
          final int _cursorIndexOfClientEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientEventId");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfTagUid = CursorUtil.getColumnIndexOrThrow(_cursor, "tagUid");
          final int _cursorIndexOfChipType = CursorUtil.getColumnIndexOrThrow(_cursor, "chipType");
          final int _cursorIndexOfCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "counter");
          final int _cursorIndexOfSignatureValid = CursorUtil.getColumnIndexOrThrow(_cursor, "signatureValid");
          final int _cursorIndexOfBytesWritten = CursorUtil.getColumnIndexOrThrow(_cursor, "bytesWritten");
          final int _cursorIndexOfLockMode = CursorUtil.getColumnIndexOrThrow(_cursor, "lockMode");
          final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
          final int _cursorIndexOfClientRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRecordId");
          final int _cursorIndexOfAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "atMillis");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final List<TagEventEntity> _result = new ArrayList<TagEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // signatureValid is stored as 1, 0 or NULL. NULL reads back as null and any nonzero
            // value as true, which reverses the mapping used in bind.
            final Integer _tmpSignature = intOrNull(_cursor, _cursorIndexOfSignatureValid);
            _result.add(new TagEventEntity(_cursor.getString(_cursorIndexOfClientEventId),
                _cursor.getString(_cursorIndexOfKind),
                textOrNull(_cursor, _cursorIndexOfTagUid),
                textOrNull(_cursor, _cursorIndexOfChipType),
                intOrNull(_cursor, _cursorIndexOfCounter),
                _tmpSignature == null ? null : _tmpSignature != 0,
                intOrNull(_cursor, _cursorIndexOfBytesWritten),
                textOrNull(_cursor, _cursorIndexOfLockMode),
                textOrNull(_cursor, _cursorIndexOfAction),
                textOrNull(_cursor, _cursorIndexOfClientRecordId),
                _cursor.getLong(_cursorIndexOfAtMillis),
                _cursor.getInt(_cursorIndexOfSynced) != 0));
          }
          return _result;
        } finally {
          // The cursor is closed and the statement released on every path, since this query is
          // built per call.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Events of one kind for one tag UID; a null uid matches no row.
  @Override
  public Object countFor(final String uid, final String kind,
      final Continuation<? super Integer> $completion) {
    // Uses the same kind-prefix rule as unsynced but without the synced filter, so events that
    // were already synced are counted too.
    final String _sql = "SELECT COUNT(*) FROM tag_event WHERE tagUid = ? AND clientEventId LIKE ? || ':%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // In SQL, tagUid = NULL is never true, which is why binding NULL gives a count of 0.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    _argIndex = 2;
    _statement.bindString(_argIndex, kind);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // COUNT(*) always returns one row; the 0 fallback only covers a cursor that has none.
          return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object markSynced(final List<String> ids, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The IN list gets one ? per id, so the statement is compiled fresh on every call rather
        // than shared. Ids [a, b, c] give IN (?,?,?), with a, b and c bound at 1, 2 and 3.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE tag_event SET synced = 1 WHERE clientEventId IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled and bound before the transaction starts; only the execute runs inside it.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (String _item : ids) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          // Ids that match no row are simply skipped; the affected-row count is not passed back to
          // the caller.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  private static String textOrNull(final Cursor cursor, final int index) {
    return cursor.isNull(index) ? null : cursor.getString(index);
  }

  // Needed because Cursor.getInt returns 0 for a NULL column, which would make an unknown counter
  // or byte count read as 0.
  private static Integer intOrNull(final Cursor cursor, final int index) {
    return cursor.isNull(index) ? null : cursor.getInt(index);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No TypeConverters are used; the Boolean columns are mapped by hand in bind and in unsynced.
    return Collections.emptyList();
  }
}
