package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Пол/возраст пользователя и фильтр подбора (Room). */
@Entity(tableName = "user_prefs")
data class UserPrefsEntity(
    @PrimaryKey val id: Int = 1,
    val myGender: String = PartnerGender.MALE.name,
    val myAge: Int = 23,
    val targetGender: String = PartnerGender.ANY.name,
    val targetAgeGroup: String = AgeGroup.ANY.name,
)
