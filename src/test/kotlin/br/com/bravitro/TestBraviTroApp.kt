/*
 * Test Application that makes each test start like a fresh process. onCreate first moves the clock
 * to the wall time and closes and clears the singletons a previous test left behind. It then
 * widens the JDK's list of allowed HTTP methods. Only after that does it create the startup
 * provider and run the app's own onCreate, so that WorkManager and the repository are rebuilt
 * against this Application. The two reflection helpers read and write private static fields by
 * name.
 */
package br.com.bravitro

import android.os.SystemClock
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import br.com.bravitro.data.AppRepository
import br.com.bravitro.sync.SyncCoordinator
import java.net.HttpURLConnection
import sun.misc.Unsafe
import org.robolectric.Robolectric

/**
 * Named in src/test/resources/robolectric.properties (application=...).
 *
 * Robolectric 4.18.1 does not create the manifest's ContentProviders before Application.onCreate
 * (robolectric/robolectric#8461), so androidx.startup never runs WorkManagerInitializer. This class
 * creates the manifest's InitializationProvider first; the provider reads its <meta-data> from the
 * (compiled) manifest and initialises WorkManager exactly as on a device.
 *
 * Robolectric also keeps library singletons between tests of one sandbox, so AppInitializer,
 * WorkManagerImpl and coil.Coil would keep the first test's Application (and database). They are reset here so
 * that every test starts like a fresh process.
 */
class TestBraviTroApp : BraviTroApp() {
    override fun onCreate() {
        // Instrumented code (br.com.bravitro.data, see robolectric.properties) reads
        // System.currentTimeMillis() from Robolectric's clock, which starts near zero; a device's
        // starts at the wall clock, which guides, schedules and progress times are compared with.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // Clearing must come before the provider runs, because WorkManager refuses a second
        // initialisation while sDefaultInstance is still set.
        resetProcessSingletons()
        allowPatchRequests()
        // Created before super.onCreate so that WorkManager is ready for anything the app
        // schedules while starting.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }

    private fun resetProcessSingletons() {
        val wm = WorkManagerImpl::class.java
        (staticField(wm, "sDefaultInstance") as WorkManagerImpl?)?.workDatabase?.close()
        setStatic(wm, "sDelegatedInstance", null)
        setStatic(wm, "sDefaultInstance", null)
        // Without clearing sInstance, AppInitializer would keep the previous Application and its
        // record of initialisers already run.
        setStatic(AppInitializer::class.java, "sInstance", null)
        coil.Coil.reset() // coil's singleton ImageLoader would otherwise keep the first test's Application
        resetRepository()
    }

    /** The app's own process singleton: its stores would keep the previous test's files open. */
    private fun resetRepository() {
        val repository = AppRepository::class.java
        (staticField(repository, "instance") as AppRepository?)?.let { it.catalog.close(); it.viewing.close() }
        setStatic(repository, "instance", null)
        setStatic(SyncCoordinator::class.java, "singleton", null)
    }

    /**
     * Android's HttpURLConnection sends PATCH (SyncApi renames a device with it); the JDK's, which
     * Robolectric hands the app, refuses any method outside its fixed list.
     */
    private fun allowPatchRequests() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        // The field is private, static and final, so plain reflection cannot write it. Unsafe
        // reads and writes it at its static base and offset instead.
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val methods = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as Array<String>
        @Suppress("DEPRECATION")
        if ("PATCH" !in methods) unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), methods + "PATCH")
    }

    /**
     * getDeclaredField throws NoSuchFieldException if the name is absent. The null receiver reads
     * the static value.
     */
    private fun staticField(c: Class<*>, name: String): Any? =
        c.getDeclaredField(name).apply { isAccessible = true }.get(null)

    private fun setStatic(c: Class<*>, name: String, value: Any?) =
        c.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
}
