package com.example.data.local

/** Пол собеседника: для фильтра подбора и для показа на экране. */
enum class PartnerGender(val displayLabel: String, val filterLabel: String) {
    ANY("Любой", "Все"),
    FEMALE("Девушка", "Девушки"),
    MALE("Парень", "Парни"),
    ;

    /**
     * Age 32 still gets the younger label; ANY ignores age.
     */
    fun labelForAge(age: Int): String = when (this) {
        MALE -> if (age <= 32) "Парень" else "Мужчина"
        FEMALE -> if (age <= 32) "Девушка" else "Женщина"
        ANY -> "Собеседник"
    }
}
