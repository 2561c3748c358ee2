/*
 * Maps TagRecordEntity objects to and from rows of the tag_record table in a Room database, where
 * each row has 25 columns keyed for lookups by clientRecordId. Writes (upsert, delete, markSynced)
 * run as suspending calls through CoroutinesRoom.execute, and each wraps its single statement in
 * an explicit transaction. Reads either run once (unsynced, byId) or, in observeAll, run again
 * through a Flow each time the tag_record table changes. The insertion adapter and the shared
 * delete statement are built once in the constructor and reused by every call, while each read and
 * markSynced prepares its own statement per call. The column list in the INSERT text, the bind
 * indexes 1 to 25, and the constructor argument order in the three readers all follow the same
 * field order, so adding or moving a field means changing all of them together.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TagRecordDao_Impl implements TagRecordDao {
  // Database that every statement and transaction here runs against; it is also handed to
  // CoroutinesRoom so the work runs on Room's executors, and so the Flow in observeAll can be told
  // when tag_record changes.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE text and the bind logic for one entity; upsert calls its insert
  // method once per record.
  private final EntityInsertionAdapter<TagRecordEntity> __insertionAdapterOfTagRecordEntity;

  // Reusable DELETE-by-id statement: each delete call acquires it, binds the id, runs it and
  // releases it, so repeated deletes can reuse one prepared statement.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Only supplies the SQL text and bind code for the two reusable statements; the statements
  // themselves are acquired later, when upsert or delete run.
  public TagRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTagRecordEntity = new EntityInsertionAdapter<TagRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // On a conflict with an existing row's key or unique constraint, SQLite deletes that row
        // and inserts this one, so an upsert overwrites every column of a matching record,
        // including setting it to NULL wherever the entity holds null. The 25 placeholders line up
        // one to one with the 25 listed columns.
        return "INSERT OR REPLACE INTO `tag_record` (`clientRecordId`,`tagUid`,`chipType`,`brandCode`,`typeCode`,`seriesCode`,`modelCode`,`installerCode`,`manufacturerCode`,`styleCode`,`serialNumber`,`suffix`,`power`,`productionDate`,`factoryOutDate`,`installDate`,`installLocation`,`warrantyMonths`,`dealerName`,`endUserName`,`notes`,`priceEncBase64`,`payloadCfrBase64`,`updatedAt`,`synced`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 25 in the same order as the column list above; each nullable field
      // is checked first and bound as SQL NULL when absent, so no field is left holding a value
      // from an earlier insert through the same statement.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TagRecordEntity entity) {
        // clientRecordId is bound without a null check, unlike the fields after it, so the entity
        // is expected to always carry a value here; it is the value delete, byId and markSynced
        // later match on.
        statement.bindString(1, entity.getClientRecordId());
        if (entity.getTagUid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getTagUid());
        }
        if (entity.getChipType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getChipType());
        }
        if (entity.getBrandCode() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getBrandCode());
        }
        if (entity.getTypeCode() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTypeCode());
        }
        if (entity.getSeriesCode() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getSeriesCode());
        }
        if (entity.getModelCode() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getModelCode());
        }
        if (entity.getInstallerCode() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getInstallerCode());
        }
        if (entity.getManufacturerCode() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getManufacturerCode());
        }
        if (entity.getStyleCode() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getStyleCode());
        }
        if (entity.getSerialNumber() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getSerialNumber());
        }
        if (entity.getSuffix() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getSuffix());
        }
        if (entity.getPower() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getPower());
        }
        if (entity.getProductionDate() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getProductionDate());
        }
        if (entity.getFactoryOutDate() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getFactoryOutDate());
        }
        if (entity.getInstallDate() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getInstallDate());
        }
        if (entity.getInstallLocation() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getInstallLocation());
        }
        // warrantyMonths is a boxed Integer, so the null check comes before bindLong, which would
        // otherwise unbox a null and throw.
        if (entity.getWarrantyMonths() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getWarrantyMonths());
        }
        if (entity.getDealerName() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getDealerName());
        }
        if (entity.getEndUserName() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getEndUserName());
        }
        if (entity.getNotes() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getNotes());
        }
        if (entity.getPriceEncBase64() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getPriceEncBase64());
        }
        if (entity.getPayloadCfrBase64() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getPayloadCfrBase64());
        }
        // updatedAt is a primitive long and is always bound; observeAll sorts on this column, so
        // the value written here decides where the record appears in that list.
        statement.bindLong(24, entity.getUpdatedAt());
        // The boolean is stored as an integer, true as 1 and false as 0. The readers turn it back
        // with a nonzero test, unsynced selects rows where it is 0, and markSynced sets it to 1,
        // so all four places depend on this encoding.
        final int _tmp = entity.getSynced() ? 1 : 0;
        statement.bindLong(25, _tmp);
      }
    };
    // Shared statement used only by delete; its SQL has one placeholder, which delete binds to the
    // record id.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // A DELETE that matches no row changes nothing and raises no error, so deleting an unknown
        // id completes normally.
        final String _query = "DELETE FROM tag_record WHERE clientRecordId = ?";
        return _query;
      }
    };
  }

  // Inserts or replaces one record and resumes the caller with Unit. The true argument asks
  // CoroutinesRoom to run the callable as a transactional write.
  @Override
  public Object upsert(final TagRecordEntity record, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
        // block rolls the transaction back, so no partial write stays in the table.
        __db.beginTransaction();
        try {
          __insertionAdapterOfTagRecordEntity.insert(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the row whose clientRecordId equals id and resumes the caller with Unit; the number of
  // deleted rows is not returned.
  @Override
  public Object delete(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the transaction starts and released in the outer
        // finally block, so it goes back for reuse even when the delete or the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        // Index 1 is the only placeholder in the DELETE text; the id is bound before the
        // transaction begins.
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the affected row count, which is dropped here; zero and
            // one both count as success.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns a Flow that runs the query when collected and runs it again whenever Room reports a
  // change to tag_record, emitting a fresh list each time rather than a running diff.
  @Override
  public Flow<List<TagRecordEntity>> observeAll() {
    // Newest first by updatedAt: rows with updatedAt 300, 100 and 200 come out as 300, 200, 100.
    // Rows with equal updatedAt have no defined order between them.
    final String _sql = "SELECT * FROM tag_record ORDER BY updatedAt DESC";
    // Zero bind arguments, because the SQL has no placeholders; the same statement object serves
    // every run of the Flow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false argument means the query is not wrapped in a transaction. The table name array is
    // what links this Flow to writes: upsert, delete and markSynced all change tag_record, so each
    // of them triggers another run of call.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"tag_record"}, new Callable<List<TagRecordEntity>>() {
      @Override
      @NonNull
      public List<TagRecordEntity> call() throws Exception {
        // Runs the query on each emission; no cancellation signal is passed, so a run that has
        // started completes before the cursor is closed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run instead of assumed from the SELECT
          // * order; a missing column makes getColumnIndexOrThrow throw rather than read the wrong
          // field.
          final int _cursorIndexOfClientRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRecordId");
          final int _cursorIndexOfTagUid = CursorUtil.getColumnIndexOrThrow(_cursor, "tagUid");
          final int _cursorIndexOfChipType = CursorUtil.getColumnIndexOrThrow(_cursor, "chipType");
          final int _cursorIndexOfBrandCode = CursorUtil.getColumnIndexOrThrow(_cursor, "brandCode");
          final int _cursorIndexOfTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "typeCode");
          final int _cursorIndexOfSeriesCode = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesCode");
          final int _cursorIndexOfModelCode = CursorUtil.getColumnIndexOrThrow(_cursor, "modelCode");
          final int _cursorIndexOfInstallerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "installerCode");
          final int _cursorIndexOfManufacturerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturerCode");
          final int _cursorIndexOfStyleCode = CursorUtil.getColumnIndexOrThrow(_cursor, "styleCode");
          final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
          final int _cursorIndexOfSuffix = CursorUtil.getColumnIndexOrThrow(_cursor, "suffix");
          final int _cursorIndexOfPower = CursorUtil.getColumnIndexOrThrow(_cursor, "power");
          final int _cursorIndexOfProductionDate = CursorUtil.getColumnIndexOrThrow(_cursor, "productionDate");
          final int _cursorIndexOfFactoryOutDate = CursorUtil.getColumnIndexOrThrow(_cursor, "factoryOutDate");
          final int _cursorIndexOfInstallDate = CursorUtil.getColumnIndexOrThrow(_cursor, "installDate");
          final int _cursorIndexOfInstallLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "installLocation");
          final int _cursorIndexOfWarrantyMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "warrantyMonths");
          final int _cursorIndexOfDealerName = CursorUtil.getColumnIndexOrThrow(_cursor, "dealerName");
          final int _cursorIndexOfEndUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "endUserName");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfPriceEncBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "priceEncBase64");
          final int _cursorIndexOfPayloadCfrBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadCfrBase64");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          // The list is sized from the cursor's row count up front, and an empty table yields an
          // empty list, not null.
          final List<TagRecordEntity> _result = new ArrayList<TagRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TagRecordEntity _item;
            final String _tmpClientRecordId;
            // Read without an isNull check, matching the bind side, which also treats
            // clientRecordId as always present.
            _tmpClientRecordId = _cursor.getString(_cursorIndexOfClientRecordId);
            final String _tmpTagUid;
            // Each nullable column is tested with isNull before it is read so a stored NULL comes
            // back as Java null. The same pattern repeats for every optional field below.
            if (_cursor.isNull(_cursorIndexOfTagUid)) {
              _tmpTagUid = null;
            } else {
              _tmpTagUid = _cursor.getString(_cursorIndexOfTagUid);
            }
            final String _tmpChipType;
            if (_cursor.isNull(_cursorIndexOfChipType)) {
              _tmpChipType = null;
            } else {
              _tmpChipType = _cursor.getString(_cursorIndexOfChipType);
            }
            final String _tmpBrandCode;
            if (_cursor.isNull(_cursorIndexOfBrandCode)) {
              _tmpBrandCode = null;
            } else {
              _tmpBrandCode = _cursor.getString(_cursorIndexOfBrandCode);
            }
            final String _tmpTypeCode;
            if (_cursor.isNull(_cursorIndexOfTypeCode)) {
              _tmpTypeCode = null;
            } else {
              _tmpTypeCode = _cursor.getString(_cursorIndexOfTypeCode);
            }
            final String _tmpSeriesCode;
            if (_cursor.isNull(_cursorIndexOfSeriesCode)) {
              _tmpSeriesCode = null;
            } else {
              _tmpSeriesCode = _cursor.getString(_cursorIndexOfSeriesCode);
            }
            final String _tmpModelCode;
            if (_cursor.isNull(_cursorIndexOfModelCode)) {
              _tmpModelCode = null;
            } else {
              _tmpModelCode = _cursor.getString(_cursorIndexOfModelCode);
            }
            final String _tmpInstallerCode;
            if (_cursor.isNull(_cursorIndexOfInstallerCode)) {
              _tmpInstallerCode = null;
            } else {
              _tmpInstallerCode = _cursor.getString(_cursorIndexOfInstallerCode);
            }
            final String _tmpManufacturerCode;
            if (_cursor.isNull(_cursorIndexOfManufacturerCode)) {
              _tmpManufacturerCode = null;
            } else {
              _tmpManufacturerCode = _cursor.getString(_cursorIndexOfManufacturerCode);
            }
            final String _tmpStyleCode;
            if (_cursor.isNull(_cursorIndexOfStyleCode)) {
              _tmpStyleCode = null;
            } else {
              _tmpStyleCode = _cursor.getString(_cursorIndexOfStyleCode);
            }
            final String _tmpSerialNumber;
            if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
              _tmpSerialNumber = null;
            } else {
              _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
            }
            final String _tmpSuffix;
            if (_cursor.isNull(_cursorIndexOfSuffix)) {
              _tmpSuffix = null;
            } else {
              _tmpSuffix = _cursor.getString(_cursorIndexOfSuffix);
            }
            final String _tmpPower;
            if (_cursor.isNull(_cursorIndexOfPower)) {
              _tmpPower = null;
            } else {
              _tmpPower = _cursor.getString(_cursorIndexOfPower);
            }
            final String _tmpProductionDate;
            if (_cursor.isNull(_cursorIndexOfProductionDate)) {
              _tmpProductionDate = null;
            } else {
              _tmpProductionDate = _cursor.getString(_cursorIndexOfProductionDate);
            }
            final String _tmpFactoryOutDate;
            if (_cursor.isNull(_cursorIndexOfFactoryOutDate)) {
              _tmpFactoryOutDate = null;
            } else {
              _tmpFactoryOutDate = _cursor.getString(_cursorIndexOfFactoryOutDate);
            }
            final String _tmpInstallDate;
            if (_cursor.isNull(_cursorIndexOfInstallDate)) {
              _tmpInstallDate = null;
            } else {
              _tmpInstallDate = _cursor.getString(_cursorIndexOfInstallDate);
            }
            final String _tmpInstallLocation;
            if (_cursor.isNull(_cursorIndexOfInstallLocation)) {
              _tmpInstallLocation = null;
            } else {
              _tmpInstallLocation = _cursor.getString(_cursorIndexOfInstallLocation);
            }
            final Integer _tmpWarrantyMonths;
            // This check matters most for the integer column: getInt on a NULL value returns 0, so
            // without it a record with no warrantyMonths would come back as 0 months instead of
            // null.
            if (_cursor.isNull(_cursorIndexOfWarrantyMonths)) {
              _tmpWarrantyMonths = null;
            } else {
              _tmpWarrantyMonths = _cursor.getInt(_cursorIndexOfWarrantyMonths);
            }
            final String _tmpDealerName;
            if (_cursor.isNull(_cursorIndexOfDealerName)) {
              _tmpDealerName = null;
            } else {
              _tmpDealerName = _cursor.getString(_cursorIndexOfDealerName);
            }
            final String _tmpEndUserName;
            if (_cursor.isNull(_cursorIndexOfEndUserName)) {
              _tmpEndUserName = null;
            } else {
              _tmpEndUserName = _cursor.getString(_cursorIndexOfEndUserName);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpPriceEncBase64;
            if (_cursor.isNull(_cursorIndexOfPriceEncBase64)) {
              _tmpPriceEncBase64 = null;
            } else {
              _tmpPriceEncBase64 = _cursor.getString(_cursorIndexOfPriceEncBase64);
            }
            final String _tmpPayloadCfrBase64;
            if (_cursor.isNull(_cursorIndexOfPayloadCfrBase64)) {
              _tmpPayloadCfrBase64 = null;
            } else {
              _tmpPayloadCfrBase64 = _cursor.getString(_cursorIndexOfPayloadCfrBase64);
            }
            final long _tmpUpdatedAt;
            // updatedAt is read as a primitive with no null check, matching upsert, which always
            // binds it.
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final boolean _tmpSynced;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSynced);
            // Any nonzero value counts as synced, for example 1 gives true and 0 gives false,
            // which reverses the 1/0 encoding used in bind.
            _tmpSynced = _tmp != 0;
            // Arguments are passed by position and must follow the same field order as the column
            // list in the INSERT text; swapping two String fields here would compile but silently
            // exchange their values.
            _item = new TagRecordEntity(_tmpClientRecordId,_tmpTagUid,_tmpChipType,_tmpBrandCode,_tmpTypeCode,_tmpSeriesCode,_tmpModelCode,_tmpInstallerCode,_tmpManufacturerCode,_tmpStyleCode,_tmpSerialNumber,_tmpSuffix,_tmpPower,_tmpProductionDate,_tmpFactoryOutDate,_tmpInstallDate,_tmpInstallLocation,_tmpWarrantyMonths,_tmpDealerName,_tmpEndUserName,_tmpNotes,_tmpPriceEncBase64,_tmpPayloadCfrBase64,_tmpUpdatedAt,_tmpSynced);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every run, including a failed one, while the statement
          // stays open for the next emission.
          _cursor.close();
        }
      }

      // The statement is released only when this callable is finalized, not after each run,
      // because every later emission of the Flow re-executes call with the same statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot read of every record whose synced flag is 0, that is, records written with synced
  // false and not yet passed to markSynced. No ORDER BY is given, so callers should not rely on
  // the order of the list.
  @Override
  public Object unsynced(final Continuation<? super List<TagRecordEntity>> $completion) {
    // Only rows whose synced value is exactly 0 match; markSynced sets the value to 1, which drops
    // those rows from the next result.
    final String _sql = "SELECT * FROM tag_record WHERE synced = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal is passed to CoroutinesRoom.execute together with the callable; the query itself
    // at DBUtil.query is run with null in its place.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TagRecordEntity>>() {
      @Override
      @NonNull
      public List<TagRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The column lookup and row mapping below are the same as in observeAll and byId, so any
          // change to a field's name, type or nullability has to be made in all three readers.
          final int _cursorIndexOfClientRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRecordId");
          final int _cursorIndexOfTagUid = CursorUtil.getColumnIndexOrThrow(_cursor, "tagUid");
          final int _cursorIndexOfChipType = CursorUtil.getColumnIndexOrThrow(_cursor, "chipType");
          final int _cursorIndexOfBrandCode = CursorUtil.getColumnIndexOrThrow(_cursor, "brandCode");
          final int _cursorIndexOfTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "typeCode");
          final int _cursorIndexOfSeriesCode = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesCode");
          final int _cursorIndexOfModelCode = CursorUtil.getColumnIndexOrThrow(_cursor, "modelCode");
          final int _cursorIndexOfInstallerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "installerCode");
          final int _cursorIndexOfManufacturerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturerCode");
          final int _cursorIndexOfStyleCode = CursorUtil.getColumnIndexOrThrow(_cursor, "styleCode");
          final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
          final int _cursorIndexOfSuffix = CursorUtil.getColumnIndexOrThrow(_cursor, "suffix");
          final int _cursorIndexOfPower = CursorUtil.getColumnIndexOrThrow(_cursor, "power");
          final int _cursorIndexOfProductionDate = CursorUtil.getColumnIndexOrThrow(_cursor, "productionDate");
          final int _cursorIndexOfFactoryOutDate = CursorUtil.getColumnIndexOrThrow(_cursor, "factoryOutDate");
          final int _cursorIndexOfInstallDate = CursorUtil.getColumnIndexOrThrow(_cursor, "installDate");
          final int _cursorIndexOfInstallLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "installLocation");
          final int _cursorIndexOfWarrantyMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "warrantyMonths");
          final int _cursorIndexOfDealerName = CursorUtil.getColumnIndexOrThrow(_cursor, "dealerName");
          final int _cursorIndexOfEndUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "endUserName");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfPriceEncBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "priceEncBase64");
          final int _cursorIndexOfPayloadCfrBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadCfrBase64");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          // An empty result, when every record is already synced, gives an empty list, never null.
          final List<TagRecordEntity> _result = new ArrayList<TagRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TagRecordEntity _item;
            final String _tmpClientRecordId;
            _tmpClientRecordId = _cursor.getString(_cursorIndexOfClientRecordId);
            final String _tmpTagUid;
            if (_cursor.isNull(_cursorIndexOfTagUid)) {
              _tmpTagUid = null;
            } else {
              _tmpTagUid = _cursor.getString(_cursorIndexOfTagUid);
            }
            final String _tmpChipType;
            if (_cursor.isNull(_cursorIndexOfChipType)) {
              _tmpChipType = null;
            } else {
              _tmpChipType = _cursor.getString(_cursorIndexOfChipType);
            }
            final String _tmpBrandCode;
            if (_cursor.isNull(_cursorIndexOfBrandCode)) {
              _tmpBrandCode = null;
            } else {
              _tmpBrandCode = _cursor.getString(_cursorIndexOfBrandCode);
            }
            final String _tmpTypeCode;
            if (_cursor.isNull(_cursorIndexOfTypeCode)) {
              _tmpTypeCode = null;
            } else {
              _tmpTypeCode = _cursor.getString(_cursorIndexOfTypeCode);
            }
            final String _tmpSeriesCode;
            if (_cursor.isNull(_cursorIndexOfSeriesCode)) {
              _tmpSeriesCode = null;
            } else {
              _tmpSeriesCode = _cursor.getString(_cursorIndexOfSeriesCode);
            }
            final String _tmpModelCode;
            if (_cursor.isNull(_cursorIndexOfModelCode)) {
              _tmpModelCode = null;
            } else {
              _tmpModelCode = _cursor.getString(_cursorIndexOfModelCode);
            }
            final String _tmpInstallerCode;
            if (_cursor.isNull(_cursorIndexOfInstallerCode)) {
              _tmpInstallerCode = null;
            } else {
              _tmpInstallerCode = _cursor.getString(_cursorIndexOfInstallerCode);
            }
            final String _tmpManufacturerCode;
            if (_cursor.isNull(_cursorIndexOfManufacturerCode)) {
              _tmpManufacturerCode = null;
            } else {
              _tmpManufacturerCode = _cursor.getString(_cursorIndexOfManufacturerCode);
            }
            final String _tmpStyleCode;
            if (_cursor.isNull(_cursorIndexOfStyleCode)) {
              _tmpStyleCode = null;
            } else {
              _tmpStyleCode = _cursor.getString(_cursorIndexOfStyleCode);
            }
            final String _tmpSerialNumber;
            if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
              _tmpSerialNumber = null;
            } else {
              _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
            }
            final String _tmpSuffix;
            if (_cursor.isNull(_cursorIndexOfSuffix)) {
              _tmpSuffix = null;
            } else {
              _tmpSuffix = _cursor.getString(_cursorIndexOfSuffix);
            }
            final String _tmpPower;
            if (_cursor.isNull(_cursorIndexOfPower)) {
              _tmpPower = null;
            } else {
              _tmpPower = _cursor.getString(_cursorIndexOfPower);
            }
            final String _tmpProductionDate;
            if (_cursor.isNull(_cursorIndexOfProductionDate)) {
              _tmpProductionDate = null;
            } else {
              _tmpProductionDate = _cursor.getString(_cursorIndexOfProductionDate);
            }
            final String _tmpFactoryOutDate;
            if (_cursor.isNull(_cursorIndexOfFactoryOutDate)) {
              _tmpFactoryOutDate = null;
            } else {
              _tmpFactoryOutDate = _cursor.getString(_cursorIndexOfFactoryOutDate);
            }
            final String _tmpInstallDate;
            if (_cursor.isNull(_cursorIndexOfInstallDate)) {
              _tmpInstallDate = null;
            } else {
              _tmpInstallDate = _cursor.getString(_cursorIndexOfInstallDate);
            }
            final String _tmpInstallLocation;
            if (_cursor.isNull(_cursorIndexOfInstallLocation)) {
              _tmpInstallLocation = null;
            } else {
              _tmpInstallLocation = _cursor.getString(_cursorIndexOfInstallLocation);
            }
            final Integer _tmpWarrantyMonths;
            if (_cursor.isNull(_cursorIndexOfWarrantyMonths)) {
              _tmpWarrantyMonths = null;
            } else {
              _tmpWarrantyMonths = _cursor.getInt(_cursorIndexOfWarrantyMonths);
            }
            final String _tmpDealerName;
            if (_cursor.isNull(_cursorIndexOfDealerName)) {
              _tmpDealerName = null;
            } else {
              _tmpDealerName = _cursor.getString(_cursorIndexOfDealerName);
            }
            final String _tmpEndUserName;
            if (_cursor.isNull(_cursorIndexOfEndUserName)) {
              _tmpEndUserName = null;
            } else {
              _tmpEndUserName = _cursor.getString(_cursorIndexOfEndUserName);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpPriceEncBase64;
            if (_cursor.isNull(_cursorIndexOfPriceEncBase64)) {
              _tmpPriceEncBase64 = null;
            } else {
              _tmpPriceEncBase64 = _cursor.getString(_cursorIndexOfPriceEncBase64);
            }
            final String _tmpPayloadCfrBase64;
            if (_cursor.isNull(_cursorIndexOfPayloadCfrBase64)) {
              _tmpPayloadCfrBase64 = null;
            } else {
              _tmpPayloadCfrBase64 = _cursor.getString(_cursorIndexOfPayloadCfrBase64);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final boolean _tmpSynced;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSynced);
            _tmpSynced = _tmp != 0;
            _item = new TagRecordEntity(_tmpClientRecordId,_tmpTagUid,_tmpChipType,_tmpBrandCode,_tmpTypeCode,_tmpSeriesCode,_tmpModelCode,_tmpInstallerCode,_tmpManufacturerCode,_tmpStyleCode,_tmpSerialNumber,_tmpSuffix,_tmpPower,_tmpProductionDate,_tmpFactoryOutDate,_tmpInstallDate,_tmpInstallLocation,_tmpWarrantyMonths,_tmpDealerName,_tmpEndUserName,_tmpNotes,_tmpPriceEncBase64,_tmpPayloadCfrBase64,_tmpUpdatedAt,_tmpSynced);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike observeAll, the query runs once, so the statement is released in the same
          // finally block as the cursor, right after the single read.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one record by clientRecordId and resumes the caller with it, or with null when no row
  // matches.
  @Override
  public Object byId(final String id, final Continuation<? super TagRecordEntity> $completion) {
    final String _sql = "SELECT * FROM tag_record WHERE clientRecordId = ?";
    // One bind argument for the single placeholder; the id is bound on the calling thread before
    // the query is handed to the executor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TagRecordEntity>() {
      @Override
      @Nullable
      public TagRecordEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfClientRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientRecordId");
          final int _cursorIndexOfTagUid = CursorUtil.getColumnIndexOrThrow(_cursor, "tagUid");
          final int _cursorIndexOfChipType = CursorUtil.getColumnIndexOrThrow(_cursor, "chipType");
          final int _cursorIndexOfBrandCode = CursorUtil.getColumnIndexOrThrow(_cursor, "brandCode");
          final int _cursorIndexOfTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "typeCode");
          final int _cursorIndexOfSeriesCode = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesCode");
          final int _cursorIndexOfModelCode = CursorUtil.getColumnIndexOrThrow(_cursor, "modelCode");
          final int _cursorIndexOfInstallerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "installerCode");
          final int _cursorIndexOfManufacturerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturerCode");
          final int _cursorIndexOfStyleCode = CursorUtil.getColumnIndexOrThrow(_cursor, "styleCode");
          final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
          final int _cursorIndexOfSuffix = CursorUtil.getColumnIndexOrThrow(_cursor, "suffix");
          final int _cursorIndexOfPower = CursorUtil.getColumnIndexOrThrow(_cursor, "power");
          final int _cursorIndexOfProductionDate = CursorUtil.getColumnIndexOrThrow(_cursor, "productionDate");
          final int _cursorIndexOfFactoryOutDate = CursorUtil.getColumnIndexOrThrow(_cursor, "factoryOutDate");
          final int _cursorIndexOfInstallDate = CursorUtil.getColumnIndexOrThrow(_cursor, "installDate");
          final int _cursorIndexOfInstallLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "installLocation");
          final int _cursorIndexOfWarrantyMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "warrantyMonths");
          final int _cursorIndexOfDealerName = CursorUtil.getColumnIndexOrThrow(_cursor, "dealerName");
          final int _cursorIndexOfEndUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "endUserName");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfPriceEncBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "priceEncBase64");
          final int _cursorIndexOfPayloadCfrBase64 = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadCfrBase64");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
          final TagRecordEntity _result;
          // Only the first row is mapped; if more than one row matched the id, the rest are
          // ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpClientRecordId;
            _tmpClientRecordId = _cursor.getString(_cursorIndexOfClientRecordId);
            final String _tmpTagUid;
            if (_cursor.isNull(_cursorIndexOfTagUid)) {
              _tmpTagUid = null;
            } else {
              _tmpTagUid = _cursor.getString(_cursorIndexOfTagUid);
            }
            final String _tmpChipType;
            if (_cursor.isNull(_cursorIndexOfChipType)) {
              _tmpChipType = null;
            } else {
              _tmpChipType = _cursor.getString(_cursorIndexOfChipType);
            }
            final String _tmpBrandCode;
            if (_cursor.isNull(_cursorIndexOfBrandCode)) {
              _tmpBrandCode = null;
            } else {
              _tmpBrandCode = _cursor.getString(_cursorIndexOfBrandCode);
            }
            final String _tmpTypeCode;
            if (_cursor.isNull(_cursorIndexOfTypeCode)) {
              _tmpTypeCode = null;
            } else {
              _tmpTypeCode = _cursor.getString(_cursorIndexOfTypeCode);
            }
            final String _tmpSeriesCode;
            if (_cursor.isNull(_cursorIndexOfSeriesCode)) {
              _tmpSeriesCode = null;
            } else {
              _tmpSeriesCode = _cursor.getString(_cursorIndexOfSeriesCode);
            }
            final String _tmpModelCode;
            if (_cursor.isNull(_cursorIndexOfModelCode)) {
              _tmpModelCode = null;
            } else {
              _tmpModelCode = _cursor.getString(_cursorIndexOfModelCode);
            }
            final String _tmpInstallerCode;
            if (_cursor.isNull(_cursorIndexOfInstallerCode)) {
              _tmpInstallerCode = null;
            } else {
              _tmpInstallerCode = _cursor.getString(_cursorIndexOfInstallerCode);
            }
            final String _tmpManufacturerCode;
            if (_cursor.isNull(_cursorIndexOfManufacturerCode)) {
              _tmpManufacturerCode = null;
            } else {
              _tmpManufacturerCode = _cursor.getString(_cursorIndexOfManufacturerCode);
            }
            final String _tmpStyleCode;
            if (_cursor.isNull(_cursorIndexOfStyleCode)) {
              _tmpStyleCode = null;
            } else {
              _tmpStyleCode = _cursor.getString(_cursorIndexOfStyleCode);
            }
            final String _tmpSerialNumber;
            if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
              _tmpSerialNumber = null;
            } else {
              _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
            }
            final String _tmpSuffix;
            if (_cursor.isNull(_cursorIndexOfSuffix)) {
              _tmpSuffix = null;
            } else {
              _tmpSuffix = _cursor.getString(_cursorIndexOfSuffix);
            }
            final String _tmpPower;
            if (_cursor.isNull(_cursorIndexOfPower)) {
              _tmpPower = null;
            } else {
              _tmpPower = _cursor.getString(_cursorIndexOfPower);
            }
            final String _tmpProductionDate;
            if (_cursor.isNull(_cursorIndexOfProductionDate)) {
              _tmpProductionDate = null;
            } else {
              _tmpProductionDate = _cursor.getString(_cursorIndexOfProductionDate);
            }
            final String _tmpFactoryOutDate;
            if (_cursor.isNull(_cursorIndexOfFactoryOutDate)) {
              _tmpFactoryOutDate = null;
            } else {
              _tmpFactoryOutDate = _cursor.getString(_cursorIndexOfFactoryOutDate);
            }
            final String _tmpInstallDate;
            if (_cursor.isNull(_cursorIndexOfInstallDate)) {
              _tmpInstallDate = null;
            } else {
              _tmpInstallDate = _cursor.getString(_cursorIndexOfInstallDate);
            }
            final String _tmpInstallLocation;
            if (_cursor.isNull(_cursorIndexOfInstallLocation)) {
              _tmpInstallLocation = null;
            } else {
              _tmpInstallLocation = _cursor.getString(_cursorIndexOfInstallLocation);
            }
            final Integer _tmpWarrantyMonths;
            if (_cursor.isNull(_cursorIndexOfWarrantyMonths)) {
              _tmpWarrantyMonths = null;
            } else {
              _tmpWarrantyMonths = _cursor.getInt(_cursorIndexOfWarrantyMonths);
            }
            final String _tmpDealerName;
            if (_cursor.isNull(_cursorIndexOfDealerName)) {
              _tmpDealerName = null;
            } else {
              _tmpDealerName = _cursor.getString(_cursorIndexOfDealerName);
            }
            final String _tmpEndUserName;
            if (_cursor.isNull(_cursorIndexOfEndUserName)) {
              _tmpEndUserName = null;
            } else {
              _tmpEndUserName = _cursor.getString(_cursorIndexOfEndUserName);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpPriceEncBase64;
            if (_cursor.isNull(_cursorIndexOfPriceEncBase64)) {
              _tmpPriceEncBase64 = null;
            } else {
              _tmpPriceEncBase64 = _cursor.getString(_cursorIndexOfPriceEncBase64);
            }
            final String _tmpPayloadCfrBase64;
            if (_cursor.isNull(_cursorIndexOfPayloadCfrBase64)) {
              _tmpPayloadCfrBase64 = null;
            } else {
              _tmpPayloadCfrBase64 = _cursor.getString(_cursorIndexOfPayloadCfrBase64);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final boolean _tmpSynced;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSynced);
            _tmpSynced = _tmp != 0;
            // Builds the single result with the same positional argument order as the other two
            // readers.
            _result = new TagRecordEntity(_tmpClientRecordId,_tmpTagUid,_tmpChipType,_tmpBrandCode,_tmpTypeCode,_tmpSeriesCode,_tmpModelCode,_tmpInstallerCode,_tmpManufacturerCode,_tmpStyleCode,_tmpSerialNumber,_tmpSuffix,_tmpPower,_tmpProductionDate,_tmpFactoryOutDate,_tmpInstallDate,_tmpInstallLocation,_tmpWarrantyMonths,_tmpDealerName,_tmpEndUserName,_tmpNotes,_tmpPriceEncBase64,_tmpPayloadCfrBase64,_tmpUpdatedAt,_tmpSynced);
          } else {
            // No matching row gives null rather than an exception, which is why call is marked
            // Nullable while the list readers are marked NonNull.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement was built for this single lookup, so it is released once the cursor is
          // closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Sets synced to 1 for every listed id in one UPDATE, so afterwards unsynced no longer returns
  // those records. Ids that match no row are simply not counted.
  @Override
  public Object markSynced(final List<String> ids, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The SQL text depends on how many ids there are, for example three ids give UPDATE
        // tag_record SET synced = 1 WHERE clientRecordId IN (?,?,?), with the ids bound at 1, 2
        // and 3. With an empty list the text ends in IN (), which SQLite accepts and which matches
        // no rows.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE tag_record SET synced = 1 WHERE clientRecordId IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The statement is compiled fresh on every call, because its placeholder count changes
        // with the list size and so it cannot be shared the way the delete statement is.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Ids are bound in iteration order starting at index 1, matching the placeholders one to
        // one; a duplicate id is bound twice but still updates its row only once.
        for (String _item : ids) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        // The update runs in its own transaction, so a failure leaves every listed row unchanged
        // rather than only some of them marked.
        __db.beginTransaction();
        try {
          // The count of updated rows is not returned, so callers cannot tell from this call how
          // many ids actually existed.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column here maps straight to a String, Integer, long or
  // boolean, so no type converter classes are needed to read or write tag_record.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
