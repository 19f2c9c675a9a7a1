/*
 * Implements the DAO on Room's connection API. Two insert adapters turn entities into INSERT OR
 * REPLACE statements, and two suspending writes plus a delete by id run inside write transactions.
 * Two read methods return Flows that re-query whenever their table is invalidated. Matches live in
 * mutual_matches with an auto-assigned id, while preferences live in user_prefs and are read back
 * only as the row with id 1. Every prepared statement is closed in a finally block, so a failing
 * bind or mapping cannot leave it open.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class VoxAnonDao_Impl(
  __db: RoomDatabase,
) : VoxAnonDao {
  /**
   * Database whose connections every method borrows; it is also the source of the table
   * invalidations that drive the Flows.
   */
  private val db: RoomDatabase

  private val insertAdapterOfMatchedPartnerEntity: EntityInsertAdapter<MatchedPartnerEntity>

  private val insertAdapterOfUserPrefsEntity: EntityInsertAdapter<UserPrefsEntity>
  init {
    this.db = __db
    // The column order in the SQL must match the bind indices below, from 1 for id to 11 for
    // matchedAtTimestamp. nullif(?, 0) turns an id of 0 into NULL, so SQLite picks the next
    // AUTOINCREMENT key. A non-zero id that already exists replaces that row.
    this.insertAdapterOfMatchedPartnerEntity = object : EntityInsertAdapter<MatchedPartnerEntity>()
        {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `mutual_matches` (`id`,`sessionCode`,`partnerUid`,`matchDocId`,`gender`,`age`,`voiceTimbre`,`moodTag`,`favoriteTopic`,`callDurationSeconds`,`matchedAtTimestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MatchedPartnerEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.sessionCode)
        statement.bindText(3, entity.partnerUid)
        statement.bindText(4, entity.matchDocId)
        statement.bindText(5, entity.gender)
        // Int fields are widened to Long because SQLite binds integers as 64-bit values.
        statement.bindLong(6, entity.age.toLong())
        statement.bindText(7, entity.voiceTimbre)
        statement.bindText(8, entity.moodTag)
        statement.bindText(9, entity.favoriteTopic)
        statement.bindLong(10, entity.callDurationSeconds.toLong())
        statement.bindLong(11, entity.matchedAtTimestamp)
      }
    }
    // No nullif here, so the id is bound as given and saving with an id already present replaces
    // that row instead of adding one; observeUserPrefs reads only id 1.
    this.insertAdapterOfUserPrefsEntity = object : EntityInsertAdapter<UserPrefsEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `user_prefs` (`id`,`myGender`,`myAge`,`targetGender`,`targetAgeGroup`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserPrefsEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.myGender)
        statement.bindLong(3, entity.myAge.toLong())
        statement.bindText(4, entity.targetGender)
        statement.bindText(5, entity.targetAgeGroup)
      }
    }
  }

  /**
   * Runs as a writable transaction and returns the row id SQLite assigned. For example, inserting
   * with id 0 after the highest id ever used was 7 yields 8, because AUTOINCREMENT does not reuse
   * deleted ids.
   */
  public override suspend fun insertMatch(match: MatchedPartnerEntity): Long = performSuspending(db, false, true) { _connection ->
    val _result: Long = insertAdapterOfMatchedPartnerEntity.insertAndReturnId(_connection, match)
    _result
  }

  /**
   * Writable transaction with no return value; a conflicting id replaces the existing row.
   */
  public override suspend fun saveUserPrefs(prefs: UserPrefsEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfUserPrefsEntity.insert(_connection, prefs)
  }

  /**
   * The Flow re-runs the query whenever mutual_matches changes and emits the full list, newest
   * matchedAtTimestamp first; an empty table emits an empty list.
   */
  public override fun observeMatches(): Flow<List<MatchedPartnerEntity>> {
    val _sql: String = "SELECT * FROM mutual_matches ORDER BY matchedAtTimestamp DESC"
    return createFlow(db, false, arrayOf("mutual_matches")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indices are resolved by name once per query run, so the SELECT * column order
        // does not matter, and a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionCode: Int = getColumnIndexOrThrow(_stmt, "sessionCode")
        val _columnIndexOfPartnerUid: Int = getColumnIndexOrThrow(_stmt, "partnerUid")
        val _columnIndexOfMatchDocId: Int = getColumnIndexOrThrow(_stmt, "matchDocId")
        val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
        val _columnIndexOfAge: Int = getColumnIndexOrThrow(_stmt, "age")
        val _columnIndexOfVoiceTimbre: Int = getColumnIndexOrThrow(_stmt, "voiceTimbre")
        val _columnIndexOfMoodTag: Int = getColumnIndexOrThrow(_stmt, "moodTag")
        val _columnIndexOfFavoriteTopic: Int = getColumnIndexOrThrow(_stmt, "favoriteTopic")
        val _columnIndexOfCallDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "callDurationSeconds")
        val _columnIndexOfMatchedAtTimestamp: Int = getColumnIndexOrThrow(_stmt, "matchedAtTimestamp")
        val _result: MutableList<MatchedPartnerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MatchedPartnerEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionCode: String
          _tmpSessionCode = _stmt.getText(_columnIndexOfSessionCode)
          val _tmpPartnerUid: String
          _tmpPartnerUid = _stmt.getText(_columnIndexOfPartnerUid)
          val _tmpMatchDocId: String
          _tmpMatchDocId = _stmt.getText(_columnIndexOfMatchDocId)
          val _tmpGender: String
          _tmpGender = _stmt.getText(_columnIndexOfGender)
          val _tmpAge: Int
          // The column is read as 64-bit and narrowed to Int to fit the entity field.
          _tmpAge = _stmt.getLong(_columnIndexOfAge).toInt()
          val _tmpVoiceTimbre: String
          _tmpVoiceTimbre = _stmt.getText(_columnIndexOfVoiceTimbre)
          val _tmpMoodTag: String
          _tmpMoodTag = _stmt.getText(_columnIndexOfMoodTag)
          val _tmpFavoriteTopic: String
          _tmpFavoriteTopic = _stmt.getText(_columnIndexOfFavoriteTopic)
          val _tmpCallDurationSeconds: Int
          _tmpCallDurationSeconds = _stmt.getLong(_columnIndexOfCallDurationSeconds).toInt()
          val _tmpMatchedAtTimestamp: Long
          _tmpMatchedAtTimestamp = _stmt.getLong(_columnIndexOfMatchedAtTimestamp)
          // Constructor arguments are positional and must follow the entity's parameter order.
          _item = MatchedPartnerEntity(_tmpId,_tmpSessionCode,_tmpPartnerUid,_tmpMatchDocId,_tmpGender,_tmpAge,_tmpVoiceTimbre,_tmpMoodTag,_tmpFavoriteTopic,_tmpCallDurationSeconds,_tmpMatchedAtTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only the row with id 1 is read, so prefs saved under any other id never appear here. The Flow
   * emits null until that row exists and emits again on each user_prefs change.
   */
  public override fun observeUserPrefs(): Flow<UserPrefsEntity?> {
    val _sql: String = "SELECT * FROM user_prefs WHERE id = 1 LIMIT 1"
    return createFlow(db, false, arrayOf("user_prefs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMyGender: Int = getColumnIndexOrThrow(_stmt, "myGender")
        val _columnIndexOfMyAge: Int = getColumnIndexOrThrow(_stmt, "myAge")
        val _columnIndexOfTargetGender: Int = getColumnIndexOrThrow(_stmt, "targetGender")
        val _columnIndexOfTargetAgeGroup: Int = getColumnIndexOrThrow(_stmt, "targetAgeGroup")
        val _result: UserPrefsEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpMyGender: String
          _tmpMyGender = _stmt.getText(_columnIndexOfMyGender)
          val _tmpMyAge: Int
          _tmpMyAge = _stmt.getLong(_columnIndexOfMyAge).toInt()
          val _tmpTargetGender: String
          _tmpTargetGender = _stmt.getText(_columnIndexOfTargetGender)
          val _tmpTargetAgeGroup: String
          _tmpTargetAgeGroup = _stmt.getText(_columnIndexOfTargetAgeGroup)
          _result = UserPrefsEntity(_tmpId,_tmpMyGender,_tmpMyAge,_tmpTargetGender,_tmpTargetAgeGroup)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes at most one row, since id is the primary key, and an unknown id deletes nothing
   * without error. The change invalidates mutual_matches, so observeMatches emits again.
   */
  public override suspend fun deleteMatchById(id: Long): Unit {
    val _sql: String = "DELETE FROM mutual_matches WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A single step executes the DELETE; there are no result rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empty because every column maps directly to Long, Int or String; VoxAnonDatabase_Impl reports
   * this list for the DAO.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
