/*
 * Drives AccountActivity under Robolectric against a local SyncServer. It finds text through a
 * walk of the activity's body and clicks views tagged with their label. The helpers move the main
 * looper's shadow clock, because the screen's polling and countdown wait on it, and they sleep in
 * real time for background work. One test pairs the TV, confirms profiles, creates a catalogue and
 * syncs. The other opens the account screen from MainActivity and renames this TV.
 */
package br.com.bravitro.ui

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import br.com.bravitro.data.AppRepository
import br.com.bravitro.stubs.SyncServer
import br.com.bravitro.sync.SyncCoordinator
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = SyncServer().apply { start() }
    private val qa = SyncCoordinator.useQaEndpointForTests(server.baseUrl)
    /**
     * The controller is set up inside each test and torn down in stop, so the server and endpoint
     * outlive the activity.
     */
    private val screen = Robolectric.buildActivity(AccountActivity::class.java)

    @After
    fun stop() {
        screen.pause().stop().destroy()
        qa.close()
        server.close()
    }

    @Test
    fun pairingConfirmingAndCreatingACatalogueThenSyncNowIsUpToDate() {
        // The profile exists before the screen opens, so the confirmation text lists it.
        runBlocking { AppRepository.get(app).createProfile("Ana", null) }
        val activity = screen.setup().get()
        activity.waitFor("Vincule esta TV à sua conta.")
        activity.pair()
        activity.waitFor("Perfis que serão compartilhados: Ana")
        activity.click("Confirmar perfis")
        activity.click("Criar catálogo")
        answer("Minha lista")
        activity.click("Sincronizar agora")
        activity.waitFor("Sincronização em dia.")
    }

    @Test
    fun deviceListShowsThisTvAndRenamingItShowsTheNewName() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Polls up to 100 times, 50 ms of shadow clock each, until the account entry exists.
        repeat(100) { if (main.window.decorView.findViewWithTag<View>("profiles_account") == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        main.window.decorView.findViewWithTag<View>("profiles_account").performClick()
        // Robolectric records the started intent but does not open the activity, so the test
        // builds AccountActivity itself on the next line.
        assertEquals(AccountActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        val activity = screen.setup().get()
        activity.pair()
        activity.waitFor("Minha TV (esta TV)")
        activity.click("Renomear esta TV")
        answer("Quarto")
        activity.waitFor("Quarto (esta TV)")
    }

    /** Asks for a code and approves it on the stand-in, as the user does on the management page. */
    private fun AccountActivity.pair() {
        click("Vincular esta TV")
        waitFor { texts().any { it.startsWith("Código: ") } }
        // The code shown after "Código: " is the one approved on the server.
        server.approve(texts().first { it.startsWith("Código: ") }.removePrefix("Código: "))
    }

    private fun answer(name: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Each name dialog has exactly one EditText, and single fails the test otherwise.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** The controller drops an action asked while another runs, so the click waits for it to finish. */
    private fun AccountActivity.click(text: String) {
        waitFor { !controller.screen.value.working && text in texts() }
        // Buttons on this screen carry their label as their tag, so the label used to wait is also
        // the one used to find the view.
        body.findViewWithTag<View>(text).performClick()
    }

    private fun AccountActivity.waitFor(text: String) = waitFor { text in texts() }

    private fun AccountActivity.waitFor(condition: AccountActivity.() -> Boolean) {
        // 1,500 turns of 100 ms give up to 150 s of shadow clock.
        repeat(1500) {
            // The screen's poll and countdown wait on the main looper's clock, which moves only when
            // the test moves it; 100 ms a turn reaches the stand-in's 5 s poll interval quickly.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out; the screen shows ${texts()}")
    }

    /**
     * Only the body's subtree is read, so dialogs and the window's other views are left out.
     */
    private fun AccountActivity.texts() = views(body).filterIsInstance<TextView>().map { it.text.toString() }.toList()

    /**
     * Walks depth first, each parent before its children, and builds the sequence lazily.
     */
    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())
}
