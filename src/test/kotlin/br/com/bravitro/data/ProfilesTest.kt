/*
 * Checks AppRepository's rules for profiles and playback progress under Robolectric, using the
 * repository returned by AppRepository.get. One test creates profiles until the cap refuses one.
 * It checks which profile becomes active and that only one mutation sync work entry is queued. The
 * other test drives playback sessions through saveProgress. It checks that a repeated sequence
 * number is refused, and that a nearly finished movie leaves the resume history and joins the
 * watched set.
 */
package br.com.bravitro.data

import androidx.work.WorkManager
import br.com.bravitro.background.SyncScheduler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository = AppRepository.get(app)

    @Test
    fun createAndCapProfiles() = runBlocking {
        repository.createProfile("Ana", "female-01")
        // This profile has no avatar, and it becomes the active profile because it was created
        // last.
        val second = repository.createProfile("Beto", null)
        val state = repository.load()
        assertEquals(listOf("Ana", "Beto"), state.profiles.map { it.name })
        assertEquals(second.id, state.activeProfileId)
        // Two profile creations still leave a single work entry under this unique work name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncScheduler.MUTATION_WORK_NAME).get().size)
        // The two profiles above plus these six make 8, so the next creation hits the cap.
        repeat(6) { repository.createProfile("Perfil $it", null) }
        val refused = runCatching { repository.createProfile("Nono", null) }.exceptionOrNull()
        assertEquals("Esta versão permite até 8 perfis ativos.", refused?.message)
        // With 8 profiles already present, this call returns the avatar error rather than the cap
        // error, so the avatar is checked before the profile count.
        val invalidAvatar = runCatching { repository.createProfile("Nono", "robot-01") }.exceptionOrNull()
        assertEquals("Escolha um avatar disponível.", invalidAvatar?.message)
    }

    @Test
    fun progressSequencesAndTheWatchedRule() = runBlocking {
        val profile = repository.createProfile("Ana", null).id
        val session = repository.beginPlayback(profile, "filme-1", ContentKind.MOVIE, fromBeginning = false)
        val hour = 3_600_000L
        assertTrue(repository.saveProgress(profile, "filme-1", 60_000, hour, ContentKind.MOVIE, session.generation, 0, false))
        assertTrue(repository.saveProgress(profile, "filme-1", 120_000, hour, ContentKind.MOVIE, session.generation, 1, false))
        // Same generation, and a sequence no greater than the last accepted one (1), so the call
        // is refused even though it carries a different position.
        assertFalse(repository.saveProgress(profile, "filme-1", 5_000, hour, ContentKind.MOVIE, session.generation, 1, false))
        // Only the last accepted position, 120,000 ms, is kept as the resume point.
        assertEquals(listOf(120_000L), repository.resumeHistory(profile).map { it.positionMs })
        assertEquals(120_000L, repository.beginPlayback(profile, "filme-1", ContentKind.MOVIE, false).progress?.positionMs)
        assertTrue(repository.watched(profile, listOf("filme-1")).isEmpty())

        // A new session brings a new generation, so sequence 0 is accepted again.
        val next = repository.beginPlayback(profile, "filme-1", ContentKind.MOVIE, false)
        // 91 % of an hour is 3,276,000 of 3,600,000 ms, enough to count as watched and to drop the
        // movie from the resume history.
        repository.saveProgress(profile, "filme-1", hour * 91 / 100, hour, ContentKind.MOVIE, next.generation, 0, false)
        assertEquals(setOf("filme-1"), repository.watched(profile, listOf("filme-1")))
        assertTrue(repository.resumeHistory(profile).isEmpty())
    }
}
