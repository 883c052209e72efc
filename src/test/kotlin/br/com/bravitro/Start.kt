/*
 * Launches the app's launcher activity while a local sync server runs, lets it settle, then prints
 * every visible text and saves the screen as a PNG. start owns the server and the endpoint
 * override through nested use blocks. Both are therefore closed, the override first, even when
 * show throws. show does the launch, the waiting and the capture, and texts walks the view tree.
 */
package br.com.bravitro

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.com.bravitro.stubs.SyncServer
import br.com.bravitro.sync.SyncCoordinator
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): runs the app under Robolectric, the host here. It launches the manifest's
 * launcher activity with TestBraviTroApp, prints the texts on screen and saves the screen as
 * target/start.png. The sync stand-in runs for the whole start, and the app is pointed at it, so
 * "Conta e sincronização" reaches it. Its name keeps it out of the normal test run:
 * `mvn -B -o test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class Start {
    @Test
    fun start() = SyncServer().use { sync ->
        sync.start()
        SyncCoordinator.useQaEndpointForTests(sync.baseUrl).use { show(sync.baseUrl) }
    }

    private fun show(syncAddress: String) {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails unless the manifest declares exactly one launcher activity.
        val name = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, launch).setup().get()
        // Fifty rounds of draining the main looper with a 20 ms pause give background work about a
        // second of real time to post its results before the screen is read.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val root = activity.window.decorView
        println("== $name ==")
        texts(root).forEach(::println)
        println("== sync stand-in: $syncAddress ==")
        // With the mdpi and 960×540 dp qualifiers, one dp is one pixel, so the bitmap takes the
        // decor view's laid-out size in pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${file.absolutePath} (${root.width}×${root.height}) ==")
    }

    /**
     * Walks depth-first in child order. A view that is not shown hides its whole subtree, and
     * blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
