package core

import android.app.Activity
import android.os.Looper
import androidx.startup.InitializationProvider
import app.core.SdkStarter
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

/** A process of its own: the app's state changes reach the SDK through ProcessLifecycleOwner. */
@RunWith(RobolectricTestRunner::class)
class AppStateChangeTest {

    @Test
    fun eachChangeOfTheAppsStateIsToldOnceForAllInstances() {
        val app = RuntimeEnvironment.getApplication()
        val data = Files.createTempDirectory("stub")
        Files.writeString(data.resolve("config.json"), """{"s_log":"allowed","log_level":"info"}""")
        val stub = BackendStub(0, data).apply { start() }
        // Android creates the manifest's providers as the process starts; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val instances = listOf("state-one", "state-two").map { SdkStarter.initialise(app, it, "http://127.0.0.1:${stub.port()}/").sdkInstance }
        val drain = {
            instances.forEach { sdk -> CountDownLatch(1).also { latch -> sdk.taskHandler.submit { latch.countDown() } }.await(10, TimeUnit.SECONDS) }
        }
        Robolectric.buildActivity(Activity::class.java).setup().apply { drain() }.pause().stop()
        instances[0].logger.log(3) { "remote line" }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        repeat(3) { drain() }
        // One flush of each instance's remote logs.
        assertEquals(2, stub.received("remote-logs").size)
        stub.stop()
    }
}
