/*
 * Wraps VoxAnonDao so callers read saved matches and user preferences as Flows and write through
 * suspend calls that pass straight to the DAO. The userPrefs flow emits a default UserPrefsEntity
 * whenever the DAO emits null.
 */
package com.example.data.repository

import com.example.data.local.MatchedPartnerEntity
import com.example.data.local.UserPrefsEntity
import com.example.data.local.VoxAnonDao

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class VoxAnonRepository(private val dao: VoxAnonDao) {

    val allMatches: Flow<List<MatchedPartnerEntity>> = dao.observeMatches()

    // Falls back to default preferences while none are stored yet
    val userPrefs: Flow<UserPrefsEntity> = dao.observeUserPrefs().map { prefs ->
        prefs ?: UserPrefsEntity()
    }

    /**
     * Returns the Long that insertMatch yields, unchanged.
     */
    suspend fun saveMatch(match: MatchedPartnerEntity): Long {
        return dao.insertMatch(match)
    }

    suspend fun deleteMatch(id: Long) {
        dao.deleteMatchById(id)
    }

    suspend fun updatePreferences(prefs: UserPrefsEntity) {
        dao.saveUserPrefs(prefs)
    }
}
