/*
 * Room's concrete database creates, drops and validates the two tables and wires up the
 * invalidation tracker that drives the DAO's Flows. It also supplies a single, lazily built DAO.
 * Room compares the stored identity hash and version with the delegate's to decide whether to
 * create, migrate or validate. onValidateSchema checks the live tables against the expected column
 * layout and fails the open on any mismatch. No type converters, auto-migrations or views are
 * declared.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class VoxAnonDatabase_Impl : VoxAnonDatabase() {
  /**
   * Created on the first voxAnonDao() call and then shared, so all callers use one DAO bound to
   * this database.
   */
  private val daoLazy: Lazy<VoxAnonDao> = lazy {
    VoxAnonDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "5e6466cf6fb8e87452c37410a8241961", "d214cf31a6cec869ef886f57aca11443") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // AUTOINCREMENT on id is what lets the DAO's nullif(?, 0) insert receive a fresh key that
        // is never reused.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mutual_matches` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionCode` TEXT NOT NULL, `partnerUid` TEXT NOT NULL, `matchDocId` TEXT NOT NULL, `gender` TEXT NOT NULL, `age` INTEGER NOT NULL, `voiceTimbre` TEXT NOT NULL, `moodTag` TEXT NOT NULL, `favoriteTopic` TEXT NOT NULL, `callDurationSeconds` INTEGER NOT NULL, `matchedAtTimestamp` INTEGER NOT NULL)")
        // The user_prefs id has no AUTOINCREMENT, so its key is whatever the caller supplies.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_prefs` (`id` INTEGER NOT NULL, `myGender` TEXT NOT NULL, `myAge` INTEGER NOT NULL, `targetGender` TEXT NOT NULL, `targetAgeGroup` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Records the same identity hash passed to the delegate above, so a later open can tell
        // whether the stored schema matches this code.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5e6466cf6fb8e87452c37410a8241961')")
      }

      // Drops only the two entity tables; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `mutual_matches`")
        connection.execSQL("DROP TABLE IF EXISTS `user_prefs`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Must run on every open so that table changes reach the invalidation tracker and the
        // DAO's Flows re-query.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsMutualMatches: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQL type, NOT NULL, primary-key position (1 for id, 0 for
        // non-key columns) and default value; any difference from the table on disk fails
        // validation.
        _columnsMutualMatches.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMutualMatches.put("sessionCode", TableInfo.Column("sessionCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMutualMatches.put("partnerUid", TableInfo.Column("partnerUid", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMutualMatches.put("matchDocId", TableInfo.Column("matchDocId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMutualMatches.put("gender", TableInfo.Column("gender", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMutualMatches.put("age", TableInfo.Column("age", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMutualMatches.put("voiceTimbre", TableInfo.Column("voiceTimbre", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMutualMatches.put("moodTag", TableInfo.Column("moodTag", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMutualMatches.put("favoriteTopic", TableInfo.Column("favoriteTopic", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMutualMatches.put("callDurationSeconds",
            TableInfo.Column("callDurationSeconds", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMutualMatches.put("matchedAtTimestamp", TableInfo.Column("matchedAtTimestamp",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMutualMatches: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMutualMatches: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMutualMatches: TableInfo = TableInfo("mutual_matches", _columnsMutualMatches,
            _foreignKeysMutualMatches, _indicesMutualMatches)
        // Reads the actual column, key and index layout of the table as it exists on this
        // connection.
        val _existingMutualMatches: TableInfo = TableInfo.read(connection, "mutual_matches")
        if (!_infoMutualMatches.equals(_existingMutualMatches)) {
          // Returning early means user_prefs is not checked once mutual_matches has failed; the
          // message shows the expected and found layouts one after the other.
          return ValidationResult(false, """
              |mutual_matches(com.example.data.local.MatchedPartnerEntity).
              | Expected:
              |""".trimMargin() + _infoMutualMatches + """
              |
              | Found:
              |""".trimMargin() + _existingMutualMatches)
        }
        val _columnsUserPrefs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUserPrefs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPrefs.put("myGender", TableInfo.Column("myGender", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPrefs.put("myAge", TableInfo.Column("myAge", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPrefs.put("targetGender", TableInfo.Column("targetGender", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserPrefs.put("targetAgeGroup", TableInfo.Column("targetAgeGroup", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserPrefs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserPrefs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUserPrefs: TableInfo = TableInfo("user_prefs", _columnsUserPrefs,
            _foreignKeysUserPrefs, _indicesUserPrefs)
        val _existingUserPrefs: TableInfo = TableInfo.read(connection, "user_prefs")
        if (!_infoUserPrefs.equals(_existingUserPrefs)) {
          return ValidationResult(false, """
              |user_prefs(com.example.data.local.UserPrefsEntity).
              | Expected:
              |""".trimMargin() + _infoUserPrefs + """
              |
              | Found:
              |""".trimMargin() + _existingUserPrefs)
        }
        // Both tables matched, so the open proceeds.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // Only these two tables are observed, and with no shadow or view tables a Flow is keyed
    // directly on the table names the DAO passes to createFlow.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "mutual_matches", "user_prefs")
  }

  public override fun clearAllTables() {
    // Deletes every row from both tables; false means no foreign-key handling, and none are
    // declared.
    super.performClear(false, "mutual_matches", "user_prefs")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The DAO needs no converters, so Room's check for missing converter instances has nothing to
    // require.
    _typeConvertersMap.put(VoxAnonDao::class, VoxAnonDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Both lists are empty because no auto-migrations exist; schema changes rely on the destructive
   * fallback set in VoxAnonDatabase.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun voxAnonDao(): VoxAnonDao = daoLazy.value
}
