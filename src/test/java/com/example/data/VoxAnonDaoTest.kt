/*
 * Checks the VoxAnon DAO against a fresh in-memory Room database per test: insert ids and
 * newest-first ordering of matches, prefs that are null until saved with repository defaults
 * standing in meanwhile, and VoxAnonDatabase.getInstance returning one shared instance when
 * threads contend for its lock.
 */
package com.example.data

import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.context
import com.example.data.local.MatchedPartnerEntity
import com.example.data.local.UserPrefsEntity
import com.example.data.local.VoxAnonDatabase
import com.example.data.repository.VoxAnonRepository
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class VoxAnonDaoTest {
    /**
     * The in-memory database disappears when close() runs after each test.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, VoxAnonDatabase::class.java).build()
    private val dao = db.voxAnonDao()

    @After fun close() = db.close()

    /**
     * Only matchedAtTimestamp differs between rows; sessionCode is derived from it.
     */
    private fun match(at: Long) = MatchedPartnerEntity(sessionCode = "s$at", gender = "FEMALE", age = 25,
        voiceTimbre = "warm", moodTag = "calm", favoriteTopic = "music", callDurationSeconds = 60, matchedAtTimestamp = at)

    @Test fun insertsReturnNewIdsMatchesComeNewestFirstAndDeletingMissingIdIsHarmless() = runBlocking {
        // Timestamps 100, 300 and 200 in that order, so newest first is ids[1], ids[2], ids[0];
        // deleting an id larger than any inserted one must not throw or change the list.
        val ids = listOf(100L, 300L, 200L).map { dao.insertMatch(match(it)) }
        dao.deleteMatchById(ids.max() + 100)
        assertEquals(listOf(ids[1], ids[2], ids[0]), dao.observeMatches().first().map { it.id })
    }

    @Test fun prefsAreNullThenSavedRowAndRepositoryDefaultsWhileNoneStored() = runBlocking {
        val repository = VoxAnonRepository(dao)
        assertNull(dao.observeUserPrefs().first())
        // With no row stored the DAO gives null, while the repository substitutes these default
        // prefs.
        assertEquals(UserPrefsEntity(1, "MALE", 23, "ANY", "ANY"), repository.userPrefs.first())
        val saved = UserPrefsEntity(1, "FEMALE", 40, "MALE", "AGE_35_44")
        dao.saveUserPrefs(saved)
        assertEquals(saved, dao.observeUserPrefs().first())
        assertEquals(saved, repository.userPrefs.first())
    }

    @Test fun threadsThatWaitedOnTheLockGetTheDatabaseTheFirstOneBuilt() {
        // Clears the private static INSTANCE by reflection so getInstance has to build a database
        // again.
        VoxAnonDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val got = CopyOnWriteArrayList<VoxAnonDatabase>()
        // The test holds the companion object's monitor while both threads start, and spins until
        // each is BLOCKED on a monitor; when the block ends they enter one after the other, and
        // assertSame requires the second to return the instance the first built instead of
        // building its own.
        val threads = synchronized(VoxAnonDatabase) {
            List(2) { thread { got += VoxAnonDatabase.getInstance(context) } }
                .onEach { while (it.state != Thread.State.BLOCKED) Thread.sleep(1) }
        }
        threads.forEach { it.join() }
        assertSame(got[0], got[1])
    }
}
