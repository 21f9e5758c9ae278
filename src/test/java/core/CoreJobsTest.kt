/*
 * Runs the SDK core end to end under Robolectric against a local BackendStub, which serves config
 * files from a per-test temp directory and records every body the SDK sends to it. Each test
 * starts an instance through SdkStarter, pointed at the stub's port. It then performs app actions
 * and drains the instance's task handler before asserting. The assertions read the stub's recorded
 * "report" batches, the repository, or the observers' lists. Draining must come before every read,
 * because most SDK work runs on the task thread rather than the calling thread. The stub is
 * stopped after each test.
 */
package core

import analytics.AnalyticsTracker
import app.storage.KeyValueStorage
import storage.db.DatabaseAdapter
import stubs.BackendStub
import android.content.pm.ActivityInfo
import android.app.Activity
import android.os.Looper
import androidx.startup.InitializationProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import app.core.ComponentProvider
import app.core.CoreController
import app.core.CoreEvaluator
import app.core.SdkStarter
import app.core.UserInfoProvider
import app.state.UserState
import appstate.AppStateType
import install.InstallStatus
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import model.AttributeModel
import model.UserType
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import properties.EventProperties
import sdk.network.model.DeleteUserResponse

@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    /**
     * JUnit builds a fresh class instance for each test method, so every test gets its own temp
     * data directory and its own stub.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val data = Files.createTempDirectory("stub")
    /**
     * Port 0 is given to the constructor, and the port in use is read back through port() wherever
     * a base URL is built.
     */
    private val stub = BackendStub(0, data).apply { start() }

    @After
    fun stop() = stub.stop()

    /**
     * The base URL ends in a slash, and the stub's port is filled in at call time.
     */
    private fun start(appId: String): CoreController =
        SdkStarter.initialise(app, appId, "http://127.0.0.1:${stub.port()}/")

    /**
     * If the task handler runs tasks in submission order, each marker task counts down only after
     * everything queued before it has run. The three rounds also cover tasks that queue follow-up
     * work. A 10-second timeout does not fail the test here; only the later assertions can fail
     * it.
     */
    private fun CoreController.drain() = repeat(3) {
        val latch = CountDownLatch(1)
        sdkInstance.taskHandler.submit { latch.countDown() }
        latch.await(10, TimeUnit.SECONDS)
    }

    /** The app's last activity leaves: ProcessLifecycleOwner tells the background a moment later. */
    private fun ActivityController<Activity>.background() = pause().stop().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    /**
     * Re-reads everything the stub has recorded at "report", parsing each body as JSON, so the
     * result grows as more batches arrive within a test.
     */
    private fun batches() = stub.received("report").map { JSONObject(it) }

    /**
     * The test walks one user from the first launch through tracking, identity, screens,
     * backgrounding, logout and deletion, all in one instance. Later steps depend on the earlier
     * ones.
     */
    @Test
    fun appTracksAndSyncsThroughTheBackend() {
        // The config is written before start() so that the first sync serves it. The b_ua entry
        // shows up in blackListedUserAttributes (asserted below), "blocked-id" must never be sent
        // while "user-1" is, and "uid" becomes the identifier key that repository.getIdentifiers()
        // returns.
        Files.writeString(data.resolve("config.json"), """{"b_ua":["secret"],"b_uid_r":["blocked.*"],"u_i_s":["uid"]}""")
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // Adds a second activity to the package info, so the screen events must cover both it and
        // the Activity class that is actually built.
        info.activities = info.activities!! + ActivityInfo().apply { name = "app.MainActivity"; packageName = app.packageName; applicationInfo = app.applicationInfo }
        // Android creates the manifest's providers as the process starts; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val controller = start("core-app")
        val userInfo = UserInfoProvider(controller.sdkInstance)
        // The user type is NEW before any activity has started. It reads RETURNING after the first
        // activity start has been drained.
        assertEquals(UserType.NEW, userInfo.buildUserInfo(app).userType)
        val states = mutableListOf<UserState>()
        val appStates = mutableListOf<AppStateType>()
        // Both observers are registered before the activity is set up, so the first ON_FOREGROUND
        // is captured. The list at the end must hold exactly foreground then background.
        controller.userStateNotifier.addObserver { states += it.state }
        controller.appStateNotifier.addObserver { appStates += it.state }
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        controller.drain()
        assertTrue(controller.sdkInstance.remoteConfig.trackingConfig.blackListedUserAttributes.contains("secret"))
        assertEquals(UserType.RETURNING, userInfo.buildUserInfo(app).userType)

        // The static tracker, given the app id "core-app", must reach the same instance as
        // controller.trackEvent, because both event names are expected in the batches.
        AnalyticsTracker.trackEvent(app, "first", EventProperties().addAttribute("a", 1), "core-app")
        controller.trackEvent(app, "second", EventProperties())
        // "blocked-id" matches the config pattern "blocked.*" and is dropped. "user-1" does not
        // match it, and it ends up as the stored unique id.
        controller.setUniqueId(app, AttributeModel("USER_ATTRIBUTE_UNIQUE_ID", "blocked-id"))
        controller.setUniqueId(app, AttributeModel("USER_ATTRIBUTE_UNIQUE_ID", "user-1"))
        controller.setUserAttribute(app, AttributeModel("city", "Oslo"))
        controller.setUserAttribute(app, AttributeModel("secret", "x"))
        controller.trackInstallUpdate(app, InstallStatus.INSTALL)
        controller.drain()
        // The assertions below rely on the batches having reached the stub by the time the app is
        // backgrounded and the task handler drained.
        activity.background()
        controller.drain()

        // Flattens every batch's viewsInfo array into one list of events. Each event carries its
        // name under "N" and its attributes under "EVENT_ATTRS".
        val events = batches().flatMap { batch ->
            val views = batch.getJSONArray("viewsInfo")
            List(views.length()) { views.getJSONObject(it) }
        }
        val names = events.map { it.getString("N") }
        assertTrue(names.containsAll(listOf("first", "second", "INSTALL", "EVENT_ACTION_ACTIVITY_START")))
        val attributes = events.filter { it.getString("N") == "EVENT_ACTION_USER_ATTRIBUTE" }.map { it.getJSONObject("EVENT_ATTRS") }
        assertTrue(attributes.any { it.optString("city") == "Oslo" })
        // The blocked attribute key and the blocked unique id must appear in none of the
        // user-attribute events.
        assertFalse(attributes.any { it.has("secret") } || attributes.any { it.optString("USER_ATTRIBUTE_UNIQUE_ID") == "blocked-id" })
        // The app's own screens, the one it shows among them, and none of the SDK's.
        val screens = events.filter { it.getString("N") == "EVENT_ACTION_ACTIVITY_START" }
        assertEquals(setOf("app.MainActivity", Activity::class.java.name), screens.map { it.getJSONObject("EVENT_ATTRS").getString("ACTIVITY_NAME") }.toSet())
        assertEquals(1, screens.first().getInt("N_I_E"))
        val repository = ComponentProvider.getRepository(app, controller.sdkInstance)
        assertEquals("user-1", repository.getUserUniqueId())
        assertEquals(mapOf("uid" to "user-1"), repository.getIdentifiers())
        assertEquals(listOf(AppStateType.ON_FOREGROUND, AppStateType.ON_BACKGROUND), appStates)

        // The screen is sent once only.
        activity.restart().resume().background()
        controller.drain()
        // Counts occurrences of the screen event name in each batch's raw viewsInfo text;
        // splitting on it gives one more part than it has matches. For example, "xAyA" split on
        // "A" gives 3 parts, which means 2 matches. The total must still equal the earlier
        // screens.size after a restart and a second backgrounding.
        assertEquals(screens.size, batches().sumOf { b -> b.getJSONArray("viewsInfo").toString().split("EVENT_ACTION_ACTIVITY_START").size - 1 })

        // Logging out clears the unique id that setUniqueId stored earlier.
        controller.logoutUser(app, false)
        controller.drain()
        assertNull(repository.getUserUniqueId())
        var answer: DeleteUserResponse? = null
        // The callback writes answer, and the drain makes sure it has run before answer is read.
        controller.deleteUser(app) { answer = it }
        controller.drain()
        assertEquals(true, answer?.isSuccess)
        // batches() reads the stub again, so this checks that the stub holds no report bodies once
        // the user is deleted.
        assertTrue(batches().isEmpty())
        // The full order of user states over the whole test, from the session change on the first
        // start through to the deletion.
        assertEquals(
            listOf(
                UserState.SESSION_CHANGED, UserState.USER_IDENTITY_SET, UserState.USER_UNIQUE_ID_SET,
                UserState.LOGOUT_STARTED, UserState.LOGOUT_COMPLETED, UserState.USER_DELETED
            ),
            states
        )
    }

    /**
     * Shows that setUniqueId does not send the identity batch on the calling thread. The send
     * waits behind a task that blocks the task handler.
     */
    @Test
    fun identityChangeSendsTheBatchOnTheTaskThread() {
        Files.writeString(data.resolve("config.json"), """{"u_i_s":["uid"]}""")
        val controller = start("core-identity")
        // Syncs the config explicitly, so the "uid" identifier setting is in place before the
        // unique id is set.
        controller.syncConfig(app, -1)
        controller.drain()
        val gate = CountDownLatch(1)
        // This task holds the task thread until the gate opens, or for at most 10 seconds.
        // Anything queued after it cannot run yet.
        controller.sdkInstance.taskHandler.submit { gate.await(10, TimeUnit.SECONDS) }
        controller.setUniqueId(app, AttributeModel("USER_ATTRIBUTE_UNIQUE_ID", "user-1"))
        // No batch has arrived yet, because the queued send is stuck behind the gate.
        assertTrue(batches().isEmpty())
        gate.countDown()
        controller.drain()
        // Once the gate opens and the handler drains, a batch with identifiers.uid set to "user-1"
        // reaches the stub.
        assertTrue(batches().any { it.getJSONObject("identifiers").optString("uid") == "user-1" })
    }

    /**
     * The stub is stopped right after start(), so the upload triggered by closeApp fails. The
     * batch must stay stored, with a retryCount of 1.
     */
    @Test
    fun failedUploadKeepsTheBatchForTheNextSync() {
        val controller = start("core-offline")
        stub.stop()
        controller.trackEvent(app, "kept", EventProperties())
        controller.closeApp(app)
        controller.drain()
        val router = ComponentProvider.getRepository(app, controller.sdkInstance).eventRouter
        assertEquals(1, router.getBatches().single().retryCount)
    }

    @Test
    fun remoteLogsReachTheBackendOnAppStateChange() {
        // The remote log setting is on, with log_level "info". A line logged at level 3 reaches
        // the stub and one logged at level 4 does not.
        Files.writeString(data.resolve("config.json"), """{"s_log":"allowed","log_level":"info"}""")
        val controller = start("core-logs")
        controller.syncConfig(app, -1)
        controller.drain()
        controller.sdkInstance.logger.log(3) { "remote line" }
        controller.sdkInstance.logger.log(4) { "debug line" }
        Thread.sleep(200)
        // The app-state change is what sends the buffered remote log lines. The drain lets that
        // upload finish before the recorded bodies are read.
        state.AppStateRegistry.onAppStateChanged(app)
        controller.drain()
        val logs = stub.received("remote-logs").joinToString()
        assertTrue(logs.contains("remote line"))
        assertFalse(logs.contains("debug line"))

        // A config that turns remote logs off stops them and clears the stored setting.
        Files.writeString(data.resolve("config.json"), "{}")
        // Syncing the empty config turns remote logs off. A line logged afterwards is not sent,
        // and the stored debugger-log config reports logging disabled.
        controller.syncConfig(app, -1)
        controller.drain()
        controller.sdkInstance.logger.log(1) { "late line" }
        Thread.sleep(200)
        state.AppStateRegistry.onAppStateChanged(app)
        controller.drain()
        assertFalse(stub.received("remote-logs").joinToString().contains("late line"))
        assertFalse(ComponentProvider.getRepository(app, controller.sdkInstance).getDebuggerLogsConfig().isLoggingEnabled())
    }

    /**
     * setUniqueId, setAlias and identifyUser run back to back without a drain, and the repository
     * already reflects all three when it is read.
     */
    @Test
    fun aliasAndIdentifyUpdateTheIdentity() {
        // Both "uid" and "email" are listed, so identifyUser's email is kept as an identifier next
        // to the uid.
        Files.writeString(data.resolve("config.json"), """{"u_i_s":["uid","email"]}""")
        val controller = start("core-alias")
        controller.syncConfig(app, -1)
        controller.drain()
        val states = mutableListOf<UserState>()
        controller.userStateNotifier.addObserver { states += it.state }
        controller.setUniqueId(app, AttributeModel("USER_ATTRIBUTE_UNIQUE_ID", "old"))
        controller.setAlias(app, AttributeModel("USER_ATTRIBUTE_UNIQUE_ID", "new"))
        controller.identifyUser(app, mapOf("email" to "a@b.c"))
        val repository = ComponentProvider.getRepository(app, controller.sdkInstance)
        assertEquals(mapOf("uid" to "new", "email" to "a@b.c"), repository.getIdentifiers())
        // The previous identifiers hold only uid="new", which is the state just before
        // identifyUser added the email.
        assertEquals(mapOf("uid" to "new"), repository.getPreviousIdentifiers())
        assertEquals("new", repository.getUserUniqueId())
        // The states expected in order are: identity set by setUniqueId, unique id set, then
        // identity updated by identifyUser.
        assertEquals(listOf(UserState.USER_IDENTITY_SET, UserState.USER_UNIQUE_ID_SET, UserState.USER_IDENTITY_UPDATED), states)
    }

    /**
     * A value written through a plain-storage instance before start must still be readable after
     * the SDK starts with storage encryption switched on. The stored encryption state must then
     * read ENCRYPTED.
     */
    @Test
    fun startMigratesToEncryptedStorageWhenSwitchedOn() {
        // This instance uses the default InitConfig, with no storage security config set, and
        // writes "k" straight into that database.
        val plain = model.SdkInstance(model.InstanceMeta("core-enc"), config.InitConfig("core-enc", "http://127.0.0.1/"), model.RemoteConfig())
        KeyValueStorage(app, DatabaseAdapter(app, plain), plain).put("k", "v")
        val controller = SdkStarter.initialise(app, "core-enc", "http://127.0.0.1:${stub.port()}/") {
            storageSecurityConfig = config.StorageSecurityConfig(config.StorageEncryptionConfig(true))
        }
        assertEquals("v", ComponentProvider.getStorage(app, controller.sdkInstance).dataAccessor.keyValueStore.get("k")?.value)
        assertEquals(model.StorageEncryptionState.ENCRYPTED, prefs.PreferenceHelper().getStorageEncryptionState(app, "core-enc"))
    }

    /**
     * Each call checks one evaluator rule. A unique id matching a blocked pattern is refused, and
     * so is a blank id even with no patterns. An empty JSONArray value counts as an empty array
     * attribute. A change from a null value to "a" counts as a state change.
     */
    @Test
    fun evaluatorRules() {
        val evaluator = CoreEvaluator()
        assertFalse(evaluator.isNotBlockedUniqueId(setOf("test.*"), "test-user"))
        assertFalse(evaluator.isNotBlockedUniqueId(emptySet(), " "))
        assertTrue(evaluator.isEmptyArrayAttribute(AttributeModel("list", org.json.JSONArray())))
        assertTrue(evaluator.isStateChanged(values.DataValue(null), values.DataValue("a")))
    }
}
