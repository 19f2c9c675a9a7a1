/*
 * Age brackets for filtering partners, each with a display label and inclusive bounds.
 */
package com.example.data.local

enum class AgeGroup(val label: String, val minAge: Int, val maxAge: Int) {
    ANY("Любой", 18, 65),
    AGE_18_24("18–24", 18, 24),
    AGE_25_34("25–34", 25, 34),
    AGE_35_44("35–44", 35, 44),
    AGE_45_PLUS("45+", 45, 65);

    /**
     * Both ends count: 24 fits AGE_18_24, while 66 fits no group.
     */
    fun matches(age: Int): Boolean = age in minAge..maxAge
}
