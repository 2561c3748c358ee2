/*
 * Builds the SQLite layer behind AppDatabase for three tables, catalog_option, tag_record and
 * tag_event, and hands out one DAO per table. createOpenHelper wraps the create, drop, open,
 * migrate and validate callbacks in a RoomOpenHelper delegate for schema version 7, and Room calls
 * them as the database file is created, opened or upgraded. onOpen stores the live connection in
 * mDatabase before it starts the invalidation tracker. The three table names recur in
 * createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables,
 * so changing a table means changing every one of these places to match. The hash written in
 * createAllTables must also equal the first hash passed to the delegate.
 */
package com.telletia.nfc.data.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // The DAO caches are volatile so that an instance stored under the lock in the accessor methods
  // is fully visible to threads that read it on the unlocked fast path.
  private volatile CatalogDao _catalogDao;

  private volatile TagRecordDao _tagRecordDao;

  private volatile TagEventDao _tagEventDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 7 is the schema version. Room compares it with the version stored in the file to decide
    // whether migrations or a destructive recreate run before onOpen.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Each CREATE statement must agree column for column with the TableInfo built for that
        // table in onValidateSchema, including type, NOT NULL and primary key. Otherwise a freshly
        // created database fails its own validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `catalog_option` (`id` TEXT NOT NULL, `field` TEXT NOT NULL, `code` TEXT NOT NULL, `label` TEXT NOT NULL, `parentCode` TEXT, `sortOrder` INTEGER NOT NULL, `catalogVersion` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Only clientRecordId, updatedAt and synced are NOT NULL, so every other field of a tag
        // record may be absent.
        db.execSQL("CREATE TABLE IF NOT EXISTS `tag_record` (`clientRecordId` TEXT NOT NULL, `tagUid` TEXT, `chipType` TEXT, `brandCode` TEXT, `typeCode` TEXT, `seriesCode` TEXT, `modelCode` TEXT, `installerCode` TEXT, `manufacturerCode` TEXT, `styleCode` TEXT, `serialNumber` TEXT, `suffix` TEXT, `power` TEXT, `productionDate` TEXT, `factoryOutDate` TEXT, `installDate` TEXT, `installLocation` TEXT, `warrantyMonths` INTEGER, `dealerName` TEXT, `endUserName` TEXT, `notes` TEXT, `priceEncBase64` TEXT, `payloadCfrBase64` TEXT, `updatedAt` INTEGER NOT NULL, `synced` INTEGER NOT NULL, PRIMARY KEY(`clientRecordId`))");
        // Only clientEventId, kind, atMillis and synced are required. The counter, signature,
        // write and lock details stay null when an event does not carry them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `tag_event` (`clientEventId` TEXT NOT NULL, `kind` TEXT NOT NULL, `tagUid` TEXT, `chipType` TEXT, `counter` INTEGER, `signatureValid` INTEGER, `bytesWritten` INTEGER, `lockMode` TEXT, `action` TEXT, `clientRecordId` TEXT, `atMillis` INTEGER NOT NULL, `synced` INTEGER NOT NULL, PRIMARY KEY(`clientEventId`))");
        // room_master_table holds a single row with id 42 that stores the identity hash. On a
        // later open the stored value is compared with the hash given to the delegate, which is
        // why the literal here and the first delegate argument must stay identical.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2cf84edbedb122ea54552dc389262ce5')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // No foreign keys are declared between the tables, so the drop order does not matter.
        db.execSQL("DROP TABLE IF EXISTS `catalog_option`");
        db.execSQL("DROP TABLE IF EXISTS `tag_record`");
        db.execSQL("DROP TABLE IF EXISTS `tag_event`");
        // mCallbacks is read once into a local and may be null when no callbacks were registered.
        // Each registered callback is told that the data was destroyed, after all three tables are
        // gone.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables on a brand-new file. It only forwards the event to the
        // registered callbacks.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase must be set before internalInitInvalidationTracker, so that the tracker and
        // any callback issuing queries use this connection.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes any full-text-search sync triggers before migrations alter tables. None of the
        // three tables here is declared as full-text.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing is rebuilt after migrating, because there are no full-text tables or views to
      // restore.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // For each table in turn, builds the expected TableInfo, reads the actual one from the file
      // with TableInfo.read, and compares the two. The first mismatch returns an invalid result
      // naming the table, its entity class and both descriptions, and later tables go unchecked.
      // For example, if tag_record lacked notes, the message would begin
      // "tag_record(com.telletia.nfc.data.local.TagRecordEntity)." even if tag_event were also
      // wrong.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The Column arguments are name, SQL type, not-null flag, position in the primary key (1
        // for the single key column, 0 for all others) and default value. The map capacity of 7
        // equals the column count.
        final HashMap<String, TableInfo.Column> _columnsCatalogOption = new HashMap<String, TableInfo.Column>(7);
        _columnsCatalogOption.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogOption.put("field", new TableInfo.Column("field", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogOption.put("code", new TableInfo.Column("code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogOption.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogOption.put("parentCode", new TableInfo.Column("parentCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogOption.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCatalogOption.put("catalogVersion", new TableInfo.Column("catalogVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets mean the table is expected to have no foreign keys or indices, matching the
        // CREATE statement.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCatalogOption = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCatalogOption = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCatalogOption = new TableInfo("catalog_option", _columnsCatalogOption, _foreignKeysCatalogOption, _indicesCatalogOption);
        final TableInfo _existingCatalogOption = TableInfo.read(db, "catalog_option");
        if (!_infoCatalogOption.equals(_existingCatalogOption)) {
          return new RoomOpenHelper.ValidationResult(false, "catalog_option(com.telletia.nfc.data.local.CatalogOptionEntity).\n"
                  + " Expected:\n" + _infoCatalogOption + "\n"
                  + " Found:\n" + _existingCatalogOption);
        }
        // 25 entries, one for each column in the tag_record CREATE statement. updatedAt and synced
        // are the only not-null columns besides the key.
        final HashMap<String, TableInfo.Column> _columnsTagRecord = new HashMap<String, TableInfo.Column>(25);
        _columnsTagRecord.put("clientRecordId", new TableInfo.Column("clientRecordId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("tagUid", new TableInfo.Column("tagUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("chipType", new TableInfo.Column("chipType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("brandCode", new TableInfo.Column("brandCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("typeCode", new TableInfo.Column("typeCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("seriesCode", new TableInfo.Column("seriesCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("modelCode", new TableInfo.Column("modelCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("installerCode", new TableInfo.Column("installerCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("manufacturerCode", new TableInfo.Column("manufacturerCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("styleCode", new TableInfo.Column("styleCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("serialNumber", new TableInfo.Column("serialNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("suffix", new TableInfo.Column("suffix", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("power", new TableInfo.Column("power", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("productionDate", new TableInfo.Column("productionDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("factoryOutDate", new TableInfo.Column("factoryOutDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("installDate", new TableInfo.Column("installDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("installLocation", new TableInfo.Column("installLocation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("warrantyMonths", new TableInfo.Column("warrantyMonths", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("dealerName", new TableInfo.Column("dealerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("endUserName", new TableInfo.Column("endUserName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("notes", new TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("priceEncBase64", new TableInfo.Column("priceEncBase64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("payloadCfrBase64", new TableInfo.Column("payloadCfrBase64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagRecord.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTagRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTagRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTagRecord = new TableInfo("tag_record", _columnsTagRecord, _foreignKeysTagRecord, _indicesTagRecord);
        final TableInfo _existingTagRecord = TableInfo.read(db, "tag_record");
        if (!_infoTagRecord.equals(_existingTagRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "tag_record(com.telletia.nfc.data.local.TagRecordEntity).\n"
                  + " Expected:\n" + _infoTagRecord + "\n"
                  + " Found:\n" + _existingTagRecord);
        }
        // 12 entries, one for each column in the tag_event CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsTagEvent = new HashMap<String, TableInfo.Column>(12);
        _columnsTagEvent.put("clientEventId", new TableInfo.Column("clientEventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagEvent.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagEvent.put("tagUid", new TableInfo.Column("tagUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagEvent.put("chipType", new TableInfo.Column("chipType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagEvent.put("counter", new TableInfo.Column("counter", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagEvent.put("signatureValid", new TableInfo.Column("signatureValid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagEvent.put("bytesWritten", new TableInfo.Column("bytesWritten", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagEvent.put("lockMode", new TableInfo.Column("lockMode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagEvent.put("action", new TableInfo.Column("action", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagEvent.put("clientRecordId", new TableInfo.Column("clientRecordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagEvent.put("atMillis", new TableInfo.Column("atMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagEvent.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTagEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTagEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTagEvent = new TableInfo("tag_event", _columnsTagEvent, _foreignKeysTagEvent, _indicesTagEvent);
        final TableInfo _existingTagEvent = TableInfo.read(db, "tag_event");
        if (!_infoTagEvent.equals(_existingTagEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "tag_event(com.telletia.nfc.data.local.TagEventEntity).\n"
                  + " Expected:\n" + _infoTagEvent + "\n"
                  + " Found:\n" + _existingTagEvent);
        }
        // Reached only when all three tables matched their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2cf84edbedb122ea54552dc389262ce5", "a54b5fcf9eb00bdbefff9d24f627507a");
    // The configuration carries the file name from config and the callback built above. The
    // factory in config then creates the concrete helper, so the SQLite backend is chosen by that
    // factory and not here.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no full-text shadow tables or views. The tracker
    // watches the three table names so that observers of those tables learn about writes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "catalog_option","tag_record","tag_event");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the deletes, the checkpoint and VACUUM can block
    // for a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so if any of them throws, endTransaction rolls
      // back and no table is left half cleared.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `catalog_option`");
      _db.execSQL("DELETE FROM `tag_record`");
      _db.execSQL("DELETE FROM `tag_event`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs in finally, so it runs even when a delete failed. The full checkpoint copies
      // pending write-ahead-log pages into the main file. VACUUM is then skipped while an
      // enclosing transaction is still open, because SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports, so Room can
    // check that every converter a DAO needs was supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CatalogDao.class, CatalogDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TagRecordDao.class, TagRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TagEventDao.class, TagEventDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so an empty set is returned.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are declared, so an empty list is returned for any spec map passed
    // in.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public CatalogDao catalogDao() {
    // Double-checked locking. The unlocked read serves the common case. Otherwise the method locks
    // on this database and checks again, so two racing first callers still share a single
    // CatalogDao_Impl bound to this instance.
    if (_catalogDao != null) {
      return _catalogDao;
    } else {
      synchronized(this) {
        if(_catalogDao == null) {
          _catalogDao = new CatalogDao_Impl(this);
        }
        return _catalogDao;
      }
    }
  }

  @Override
  public TagRecordDao tagRecordDao() {
    // Same double-checked pattern as catalogDao, so at most one TagRecordDao_Impl is built per
    // database instance.
    if (_tagRecordDao != null) {
      return _tagRecordDao;
    } else {
      synchronized(this) {
        if(_tagRecordDao == null) {
          _tagRecordDao = new TagRecordDao_Impl(this);
        }
        return _tagRecordDao;
      }
    }
  }

  @Override
  public TagEventDao tagEventDao() {
    // Same double-checked pattern as catalogDao. It locks on the same monitor, so DAO creation for
    // different tables is serialized too.
    if (_tagEventDao != null) {
      return _tagEventDao;
    } else {
      synchronized(this) {
        if(_tagEventDao == null) {
          _tagEventDao = new TagEventDao_Impl(this);
        }
        return _tagEventDao;
      }
    }
  }
}
