/*
 * Pins two display helpers: PartnerGender.labelForAge, with its age boundary and age-independent
 * ANY label, and formatCallDuration's minutes:seconds text.
 */
package com.example

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.PartnerGender.ANY
import com.example.data.local.PartnerGender.FEMALE
import com.example.data.local.PartnerGender.MALE
import com.example.ui.components.formatCallDuration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LabelsTest {
    @Test fun labelForAgeTurnsAdultAfter32AndAnyIgnoresAge() {
        // Age 32 still takes the younger label for MALE and FEMALE, and 33 takes the adult one;
        // ANY gives the same label at 20 and at 50.
        assertEquals(listOf("Парень", "Мужчина", "Девушка", "Женщина", "Собеседник", "Собеседник"),
            listOf(MALE to 32, MALE to 33, FEMALE to 32, FEMALE to 33, ANY to 20, ANY to 50).map { (g, age) -> g.labelForAge(age) })
    }

    @Test fun formatCallDurationIsZeroPaddedMinutesAndSeconds() {
        // 3725 s is 62 min 5 s, so minutes keep counting past 59 instead of rolling into hours.
        assertEquals(listOf("00:00", "01:05", "62:05"), listOf(0, 65, 3725).map(::formatCallDuration))
    }
}
