/*
 * Room queries for saved partners and the single preferences row; reads return Flows that re-emit
 * on table changes.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VoxAnonDao {
    @Query("SELECT * FROM matched_partners ORDER BY matchedAtTimestamp DESC")
    fun observeMatches(): Flow<List<MatchedPartnerEntity>>

    /**
     * Id 0 makes a new row; an existing id is overwritten, and the row id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMatch(match: MatchedPartnerEntity): Long

    @Query("DELETE FROM matched_partners WHERE id = :id")
    suspend fun deleteMatchById(id: Long)

    /**
     * Only row 1 is read, matching UserPrefsEntity's default id; emits null until one is saved.
     */
    @Query("SELECT * FROM user_prefs WHERE id = 1")
    fun observeUserPrefs(): Flow<UserPrefsEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveUserPrefs(prefs: UserPrefsEntity)
}
