/*
 * Checks that AppRepository keeps its data on disk. A profile, a one-item catalogue and a sync
 * installation name are written through one instance. They must be read back by a second instance,
 * built after the first is closed and the singleton cleared.
 */
package br.com.bravitro.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {
    @Test
    fun aNewInstanceReadsBackWhatTheFirstWrote() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val first = AppRepository.get(app)
        val profile = Profile("1b4e28ba-2fa1-4d2b-9e59-0a9a9b6f2a10", "Ana", 0xff3366ff.toInt())
        first.viewing.createProfile(profile)
        first.catalog.replace("lista", demo = false) { emit ->
            emit(StreamItem(id = "a", title = "Canal A", url = "http://127.0.0.1/live/u/p/1.ts", group = "Notícias", kind = ContentKind.TV))
        }
        first.renameSyncInstallation("Sala")
        first.catalog.close(); first.viewing.close()
        // Clearing the private instance field makes get build a new repository, which has to read
        // the closed stores' files.
        val field = AppRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }
        field.set(null, null)

        val second = AppRepository.get(app)
        val state = second.load()
        assertEquals(listOf("Ana"), state.profiles.map { it.name })
        // Creating the only profile is expected to make it the active one.
        assertEquals(profile.id, state.activeProfileId)
        assertEquals(1, state.itemCount)
        assertEquals("Sala", second.syncInstallation().name)
    }
}
