/*
 * Robolectric tests for push handling, from FCM token and message callbacks on PushMessageService,
 * through notification building in PushHelper, to follow-up intents handled by PushReceiver,
 * tracker activities and PushWorker. Assertions read the NotificationManager's active
 * notifications by tag and query the SDK's SQLite tables directly. A local HTTP server supplies a
 * PNG and a bare GIF header for image pushes. Because much of the work is asynchronous,
 * eventually() polls while running the main looper. FcmCache's listener lists are process-wide and
 * are cleared after each test.
 */
package push

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import app.core.ComponentProvider
import app.core.SdkStarter
import androidx.startup.InitializationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import fcm.ControllerCache
import fcm.FcmCache
import fcm.PushMessageService
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import model.SdkInstance
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pushbase.activities.PushTracker
import pushbase.internal.PushHelper
import pushbase.internal.PushReceiver

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The nanoTime suffix gives each test instance a separate app id.
     */
    private val sdk: SdkInstance = SdkStarter.initialise(app, "push-${System.nanoTime()}", "http://127.0.0.1:9/").sdkInstance
    private val service = Robolectric.setupService(PushMessageService::class.java)
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Each request to /picture.png encodes a new 40x20 bitmap as PNG and declares its exact
     * length.
     */
    private val images = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/picture.png") { exchange ->
            val png = ByteArrayOutputStream().also {
                android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray()
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        // Only the six-byte GIF header is sent, which matches the declared length of 6.
        createContext("/anim.gif") { exchange ->
            exchange.sendResponseHeaders(200, 6)
            exchange.responseBody.use { it.write("GIF89a".toByteArray()) }
        }
        start()
    }

    init {
        PushModule.initialise(app)
    }

    @After
    fun stop() {
        images.stop(0)
        // These listener lists outlive the test instance, so listeners added by one test are
        // removed before the next one runs.
        FcmCache.tokenListeners.clear()
        FcmCache.pushListeners.clear()
    }

    /**
     * A single marker task is submitted and awaited with no timeout, so earlier submitted work can
     * finish first.
     */
    private fun drain() {
        val done = java.util.concurrent.CountDownLatch(1)
        sdk.taskHandler.submit { done.countDown() }
        done.await()
    }

    /**
     * Polls every 20 ms for up to 10 seconds and runs pending main-looper work on each pass; the
     * final assertTrue checks the condition again, so a timeout fails the test.
     */
    private fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /** The instance the SDK gives pushes to: the process's first default one, which earlier tests of this process started. */
    private val pushInstance get() = PushHelper.getSdkInstanceForPayload(Bundle())!!

    /**
     * Returns the first column of every row as a string; the cursor is closed by use. The default
     * instance is the push instance, which can differ from sdk.
     */
    private fun rows(sql: String, instance: SdkInstance = pushInstance) = ComponentProvider.getStorage(app, instance).dbAdapter.readableDatabase
        .rawQuery(sql, null).use { cursor -> List(cursor.count) { cursor.moveToPosition(it); cursor.getString(0) } }

    /**
     * Counts the data points in sdk's own database whose details contain the quoted event name.
     */
    private fun events(name: String) = rows("SELECT details FROM DATAPOINTS", sdk).count { it.contains("\"$name\"") }

    private fun push(vararg pairs: Pair<String, String>) = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }

    /**
     * The tests expect the tag to be the campaign id or nId with hyphens removed, e.g. camp-1 is
     * looked up as camp1.
     */
    private fun shown(tag: String): Notification? = manager.activeNotifications.firstOrNull { it.tag == tag }?.notification

    @Test
    fun newTokenIsStoredAndTrackedOnceAndHeard() {
        val heard = mutableListOf<String>()
        FcmCache.tokenListeners.add { heard += it.token }
        service.onNewToken("token-1")
        service.onNewToken("token-1")
        // Of the four calls, only the first token-1 and token-2 should be tracked: the repeat and
        // the blank token add no TOKEN_EVENT.
        service.onNewToken(" ")
        service.onNewToken("abc|ID|token-2")
        eventually { events("TOKEN_EVENT") == 2 }
        assertEquals("token-2", ControllerCache.getStorage(app, sdk).getToken())
        // Listeners still hear every call, including the duplicate and the blank one, and the
        // abc|ID| prefix is stripped before they get the token.
        assertEquals(listOf("token-1", "token-1", " ", "token-2"), heard)
    }

    @Test
    fun failedTokenFetchIsRetriedUntilTheAppGoesToTheBackground() {
        // Android creates the manifest's providers as the process starts; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:123456789000:android:0123456789abcdef")
            .setApiKey("A" + "x".repeat(38)).setProjectId("test-project").setGcmSenderId("123456789000").build())
        // The retry is detected by a live thread named Firebase-Token-Reg.
        val retrying = { Thread.getAllStackTraces().keys.any { it.name == "Firebase-Token-Reg" && it.isAlive } }
        // The app comes to the foreground: the SDK asks Firebase for the token, which fails here without Google's servers.
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup()
        eventually(retrying)
        activity.pause().stop()
        // ProcessLifecycleOwner reports the app's stop only after a short delay, so the looper is
        // advanced a second for the stop to reach the SDK.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        eventually { !retrying() }
    }

    @Test
    fun blockedTokenRegistrationStoresNothing() {
        // With this token config, a new token is not stored: after the task handler drains,
        // getToken is still null.
        sdk.initConfig.tokenConfig = config.TokenConfig(true)
        service.onNewToken("token-3")
        drain()
        assertEquals(null, ControllerCache.getStorage(app, sdk).getToken())
    }

    @Test
    fun dataMessagePostsBigPictureWithButtonsAndAButtonClickIsTracked() {
        service.onMessageReceived(RemoteMessage(push(
            "gcm_campaign_id" to "camp-1", "gcm_title" to "Sale", "gcm_message" to "Today only",
            "gcm_image_url" to "http://127.0.0.1:${images.address.port}/picture.png",
            "gcm_actions" to """[{"id":"b1","title":"Open","name":"navigate"},{"id":"b2","title":"Later","name":"remindLater"}]"""
        )))
        val notification = shown("camp1")!!
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(Notification.BigPictureStyle::class.java.name, notification.extras.getString(Notification.EXTRA_TEMPLATE))
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE))
        // Buttons keep the order of gcm_actions.
        assertEquals(listOf("Open", "Later"), notification.actions.map { it.title.toString() })
        assertEquals("moe_default_channel", notification.channelId)
        // Posting the push also stores exactly one inbox row for its campaign.
        assertEquals(1, rows("SELECT campaign_id FROM INBOX_MESSAGES").count { it == "camp-1" })
        assertNotNull(PushHelper.getCampaignPayload(app, pushInstance, "camp-1"))

        // The button's PendingIntent targets PushTracker, and savedIntent exposes the intent
        // inside it.
        val click = shadowOf(notification.actions[0].actionIntent).savedIntent
        assertEquals(PushTracker::class.java.name, click.component!!.className)
        // Launching the tracker records a click data point carrying button id b1 and removes the
        // notification.
        Robolectric.buildActivity(PushTracker::class.java, click).setup()
        eventually { rows("SELECT details FROM DATAPOINTS").any { it.contains("NOTIFICATION_CLICKED_MOE") && it.contains("b1") } }
        assertEquals(null, shown("camp1"))
    }

    @Test
    fun animatedImagePushIsPosted() {
        PushHelper.showNotificationFromBundle(app, push("gcm_campaign_id" to "camp-5", "gcm_title" to "t",
            "gcm_animated_image_url" to "http://127.0.0.1:${images.address.port}/anim.gif"))
        val notification = shown("camp5")!!
        assertEquals(Notification.BigPictureStyle::class.java.name, notification.extras.getString(Notification.EXTRA_TEMPLATE))
        // The animated push still uses BigPictureStyle, and it must carry a picture icon.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE_ICON, android.graphics.drawable.Icon::class.java))
    }

    @Test
    fun imageThatCannotBeFetchedFallsBackToBigTextAndHtmlIsRendered() {
        PushHelper.showNotificationFromBundle(app, push(
            "gcm_campaign_id" to "camp-2", "gcm_title" to "<b>Bold</b>", "gcm_message" to "m",
            "gcm_image_url" to "http://127.0.0.1:${images.address.port}/missing.png",
            "moeFeatures" to """{"hasHtml":true,"nId":"tag-2","isPersistent":true}"""
        ))
        val notification = shown("tag2")!!
        // The 404 image makes the builder fall back to BigTextStyle.
        assertEquals(Notification.BigTextStyle::class.java.name, notification.extras.getString(Notification.EXTRA_TEMPLATE))
        // With hasHtml the title markup is rendered, so the plain text is "Bold".
        assertEquals("Bold", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        PushHelper.onNotificationClicked(app, push("gcm_campaign_id" to "camp-2", "moeFeatures" to """{"nId":"tag-2","isPersistent":true}"""))
        // isPersistent keeps the notification after a click.
        assertNotNull("a persistent notification stays when clicked", shown("tag2"))
    }

    @Test
    fun messageNotForTheSdkReachesTheAppsPushListener() {
        val heard = mutableListOf<String?>()
        FcmCache.pushListeners.add { heard += it.data["text"] }
        // A message without the SDK's gcm keys is not posted; it goes to the app's push listeners
        // instead.
        service.onMessageReceived(RemoteMessage(push("text" to "hello")))
        eventually { heard == listOf("hello") }
        assertTrue(manager.activeNotifications.isEmpty())
    }

    @Test
    fun richPushTimerExpiryDismissesItsNotification() {
        val features = """{"nId":"timer-1","richPush":{"collapsed":{"type":"timer"}}}"""
        PushHelper.showNotificationFromBundle(app, push("gcm_campaign_id" to "timer-1", "gcm_title" to "t", "moeFeatures" to features))
        assertNotNull(shown("timer1"))
        // The expiry intent names the same nId, so the receiver cancels timer1.
        PushReceiver().onReceive(app, Intent("action_timer_on_expiry").putExtras(
            push("gcm_campaign_id" to "timer-1", "displayName" to "timer", "moeFeatures" to features)
        ))
        eventually { shown("timer1") == null }
    }

    @Test
    fun richPushProgressUpdateRepostsItsNotification() {
        val progress = push("gcm_campaign_id" to "prog-1", "gcm_title" to "t", "moeFeatures" to """{"nId":"prog-1"}""")
        PushHelper.showNotificationFromBundle(app, progress)
        val before = shown("prog1")!!
        PushReceiver().onReceive(app, Intent("action_progress_update").putExtras(progress))
        // The repost is detected by object identity, because the notification is built again under
        // the same tag.
        eventually { shown("prog1") !== before }
        // The reposted content intent carries moe_re_notify, and the inbox still holds a single
        // row for the campaign.
        assertTrue(shadowOf(shown("prog1")!!.contentIntent).savedIntent.getBooleanExtra("moe_re_notify", false))
        assertEquals(1, rows("SELECT campaign_id FROM INBOX_MESSAGES").count { it == "prog-1" })
        // Without moeFeatures the notification is found by its campaign id.
        val plain = push("gcm_campaign_id" to "prog-2", "gcm_title" to "t")
        PushHelper.showNotificationFromBundle(app, plain)
        val plainBefore = shown("prog2")!!
        PushReceiver().onReceive(app, Intent("action_progress_update").putExtras(plain))
        eventually { shown("prog2") !== plainBefore }
    }

    @Test
    fun remindLaterHidesTheNotificationUntilItsAlarmShowsItAgain() {
        PushHelper.showNotificationFromBundle(app, push("gcm_campaign_id" to "camp-4", "gcm_title" to "t",
            "gcm_actions" to """[{"id":"b2","title":"Later","name":"remindLater","value":5}]"""))
        val click = shadowOf(shown("camp4")!!.actions[0].actionIntent).savedIntent
        // Opening the dialog tracker for remindLater removes the notification at once and
        // schedules an alarm.
        Robolectric.buildActivity(pushbase.activities.PushClickDialogTracker::class.java, click).setup()
        assertEquals(null, shown("camp4"))
        val alarm = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm!!
        // The window 290,000 to 300,000 ms is 5 times 60,000, allowing up to 10 seconds for the
        // time already spent in the test.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 290_000..300_000)
        val intent = shadowOf(alarm.operation).savedIntent
        // Delivering the alarm's intent to the receiver posts the notification again.
        PushReceiver().onReceive(app, intent)
        eventually { shown("camp4") != null }
        assertEquals("the re-show adds no second inbox row", 1, rows("SELECT campaign_id FROM INBOX_MESSAGES").count { it == "camp-4" })
    }

    @Test
    fun dismissingDeletesTheCampaignsImagesAndAutoDismissTimesOut() {
        val cache = cache.ImageCache(app, pushInstance)
        cache.saveFile("camp-3", "a.gif", "gif".byteInputStream())
        // autoDismiss is in epoch seconds; 60 seconds ahead should give a timeoutAfter of at most
        // 60,000 ms.
        val dismissAt = System.currentTimeMillis() / 1000 + 60
        PushHelper.showNotificationFromBundle(app, push("gcm_campaign_id" to "camp-3", "gcm_title" to "t",
            "moeFeatures" to """{"autoDismiss":$dismissAt}"""))
        val notification = shown("camp3")!!
        assertTrue(notification.timeoutAfter in 1..60_000)
        // The notification's delete intent is delivered to PushWorker as a start command, and it
        // should delete the campaign's cached images.
        Robolectric.buildService(pushbase.internal.PushWorker::class.java, shadowOf(notification.deleteIntent).savedIntent)
            .create().startCommand(0, 1)
        eventually { !cache.hasImages("camp-3") }
    }
}
