package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Сохранённый собеседник. */
@Entity(tableName = "matched_partners")
data class MatchedPartnerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val sessionCode: String,
    /** UID собеседника; может быть пустым. */
    val partnerUid: String = "",
    /** Id документа совпадения; может быть пустым. */
    val matchDocId: String = "",
    val gender: String,
    val age: Int,
    val voiceTimbre: String,
    val moodTag: String,
    val favoriteTopic: String,
    val callDurationSeconds: Int,
    val matchedAtTimestamp: Long = System.currentTimeMillis(),
)
