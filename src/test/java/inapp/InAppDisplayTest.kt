/*
 * Tests which in-app campaigns get shown, and how, against a BackendStub that serves a per-test
 * temp directory. campaign() writes a campaign's payload file and returns its meta entry. start()
 * writes meta.json from those entries, initialises the SDK, puts an activity on screen, and syncs
 * and fetches the campaigns. Display calls are then made directly or through tracked events and
 * session changes. The shown counts are read back from storage after the main looper idles, and
 * polled with waitForShown when the display happens asynchronously.
 */
package inapp

import android.app.Activity
import app.campaign.SelfHandledCampaignData
import app.campaign.SelfHandledCampaignsData
import app.core.ComponentProvider
import app.core.SdkStarter
import app.storage.EventRouter
import inapp.cache.InAppCache
import campaigns.Campaign
import inapp.display.CampaignEvaluator
import inapp.display.InAppDisplayManager
import inapp.display.InAppManager
import inapp.display.InAppModule
import inapp.display.InAppPreferences
import kotlinx.serialization.json.JsonObject
import events.EventUtils
import model.SdkInstance
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import position.InAppPosition
import properties.EventProperties
import repository.CampaignMapper
import sdk.session.UserSession
import stubs.BackendStub
import types.EvaluationResult
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import trigger.evaluator.TriggerEvaluatorRegistry

@RunWith(RobolectricTestRunner::class)
class InAppDisplayTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Creates the inapp subdirectory up front, because campaign() and start() write their files
     * into it.
     */
    private val data = Files.createTempDirectory("inapp").also { Files.createDirectories(it.resolve("inapp")) }
    private val stub = BackendStub(0, data).apply { start() }
    /**
     * The native payload template comes from the shared fixture. campaign() swaps "welcome" for
     * the new id.
     */
    private val nativePayload = Files.readString(Paths.get("stubs/data/inapp/welcome.json"))

    @After
    fun stop() = stub.stop()

    /**
     * There are three payload kinds. A self-handled payload carries a custom payload of
     * {"offer":id}. If extra mentions NON_INTRUSIVE, the native template gets "POP_UP" replaced by
     * NON_INTRUSIVE with position TOP. Otherwise the plain native template is used. extra is
     * spliced into the meta object, so it must begin with a comma. For example, campaign("low", 5)
     * ends in "delivery":{"priority":5}}.
     */
    private fun campaign(id: String, priority: Int = 0, extra: String = "", type: String = "NATIVE"): String {
        val payload = if (type == "SELF_HANDLED") {
            """{"campaign_id":"$id","campaign_name":"$id","template_type":"SELF_HANDLED","inapp_type":"NATIVE",
               "campaign_context":{"cid":"$id"},"custom_payload":"{\"offer\":\"$id\"}"}"""
        } else if (extra.contains("NON_INTRUSIVE")) {
            nativePayload.replace("welcome", id).replace("\"POP_UP\"", "\"NON_INTRUSIVE\", \"position\": \"TOP\"")
        } else nativePayload.replace("welcome", id)
        Files.writeString(data.resolve("inapp/$id.json"), payload)
        return """{"campaign_id":"$id","campaign_name":"$id","expiry_time":4102444800000,"template_type":"$type",
            "display_type":"POP_UP","delivery":{"priority":$priority}$extra}"""
    }

    /** Starts an instance with these campaigns synced and an activity on screen. */
    private fun start(appId: String, vararg campaigns: String): SdkInstance {
        // meta.json is rewritten on every start(), so each test syncs only the campaigns it passes
        // in.
        Files.writeString(data.resolve("inapp/meta.json"), """{"min_delay_btw_inapps":0,"campaigns":[${campaigns.joinToString(",")}]}""")
        val sdk = SdkStarter.initialise(app, appId, "http://127.0.0.1:${stub.port()}/").sdkInstance
        Robolectric.buildActivity(Activity::class.java).setup()
        InAppManager.getRepository(app, sdk).run {
            syncMeta("app", "1", JsonObject(emptyMap()), JsonObject(emptyMap()), null)
            fetchCampaigns()
        }
        return sdk
    }

    private fun campaigns(sdk: SdkInstance): Map<String, Campaign> = CampaignMapper()
        .toCampaigns(InAppManager.getRepository(app, sdk).getAllCampaignEntities()).associateBy { it.meta.campaignId }

    private fun shownCount(sdk: SdkInstance, id: String): Int {
        shadowOf(app.mainLooper).idle()
        return campaigns(sdk).getValue(id).state.count
    }

    @Test
    fun theEligibleCampaignOfHighestPriorityIsShownAndRecorded() {
        val sdk = start(
            "display-general", campaign("blocked", 20, ""","display":{"screen_names":["other.Screen"]}"""),
            campaign("low", 5), campaign("eligible", 10)
        )
        InAppDisplayManager(app, sdk).showGeneralInApp()

        assertEquals(1, shownCount(sdk, "eligible"))
        assertEquals(0, shownCount(sdk, "blocked"))
        assertEquals(0, shownCount(sdk, "low"))
        assertTrue(campaigns(sdk).getValue("eligible").state.lastShowTime > 0)
        // The screen rule failure and the lower-priority campaign are recorded for the stats.
        InAppManager.getDeliveryLogger(sdk).writeStatsToStorage(app)
        InAppManager.getRepository(app, sdk).uploadStats()
        val stats = JSONObject(stub.received("inapp-stats").single()).getJSONObject("stats")
        assertTrue(stats.getJSONObject("blocked").has("INVALID_SCREEN"))
        // The two skipped campaigns are recorded in the stats: "blocked" under INVALID_SCREEN and
        // "low" under PRT_HIGH_PRT_CMP_AVL.
        assertTrue(stats.getJSONObject("low").has("PRT_HIGH_PRT_CMP_AVL"))
    }

    @Test
    fun campaignsPastTheirExpiryCountOrDelayAreNotShown() {
        val sdk = start(
            "display-rules", campaign("expired", 3, "").replace("4102444800000", "1000"),
            campaign("capped", 2, ""","delivery":{"priority":2,"max_times":1}""").replace(""","delivery":{"priority":2}""", "")
        )
        InAppDisplayManager(app, sdk).showGeneralInApp()
        assertEquals(1, shownCount(sdk, "capped"))
        // A second general show does not show "capped" again, because max_times is 1.
        InAppDisplayManager(app, sdk).showGeneralInApp()
        assertEquals(1, shownCount(sdk, "capped"))
        assertEquals(0, shownCount(sdk, "expired"))

        val evaluator = CampaignEvaluator(sdk)
        val store = InAppManager.getRepository(app, sdk).getGlobalState()
        val screen = InAppPreferences.getCurrentScreenName()!!
        fun check(id: String, state: models.GlobalState = store) =
            evaluator.checkCampaignEligibility(campaigns(sdk).getValue(id), null, screen, state, 1, false, app)
        assertEquals(EvaluationResult.EXPIRY, check("expired"))
        assertEquals(EvaluationResult.MAX_COUNT, check("capped"))
        // The same campaign gets GLOBAL_DELAY instead of MAX_COUNT when it is checked against a
        // GlobalState built from 60_000 and the store's current device time. So that delay check
        // is reached before the count check.
        assertEquals(EvaluationResult.GLOBAL_DELAY, check("capped", models.GlobalState(60_000, store.currentDeviceTime, store.currentDeviceTime)))
    }

    @Test
    fun aNudgeIsShownAtAFreePositionASecondIsRefusedAndAMissingPayloadFreesThePosition() {
        // extra holds NON_INTRUSIVE, so campaign() also switches the payload to the non-intrusive
        // template.
        val nudge1 = ""","display_type":"NON_INTRUSIVE","position":"TOP""""
        val sdk = start("display-nudge", campaign("nudge1", 2, nudge1), campaign("nudge2", 1, nudge1))
        val session = InAppPreferences.getScreenSessionId()
        // With nudge1's payload file gone, the show attempt fails. TOP must then not be left
        // marked as processing, and both nudges stay cached.
        Files.delete(data.resolve("inapp/nudge1.json"))
        InAppDisplayManager(app, sdk).showNudgeInApp(InAppPosition.TOP)
        assertFalse(InAppPreferences.isPositionProcessing(InAppPosition.TOP, session))
        assertEquals(2, InAppManager.getCampaignCache(sdk).getNudgeCampaigns().getValue(InAppPosition.TOP).size)

        // Calling campaign() again writes the payload file back. Its return value is not needed.
        campaign("nudge1", 2, nudge1)
        InAppDisplayManager(app, sdk).showNudgeInApp(InAppPosition.TOP)
        assertEquals(1, shownCount(sdk, "nudge1"))
        assertNotNull(InAppCache.getViewMap()["nudge1"]!!.parent)
        assertTrue(InAppPreferences.isPositionVisible(InAppPosition.TOP, session))
        // TOP is already taken by nudge1, so a request for ANY does not show nudge2, and both
        // nudges stay in the TOP cache.
        InAppDisplayManager(app, sdk).showNudgeInApp(InAppPosition.ANY)
        assertEquals(0, shownCount(sdk, "nudge2"))
        assertEquals(2, InAppManager.getCampaignCache(sdk).getNudgeCampaigns().getValue(InAppPosition.TOP).size)
    }

    @Test
    fun selfHandledCampaignsReachTheAppsListeners() {
        val sdk = start(
            "display-self-handled", campaign("card1", 2, type = "SELF_HANDLED"), campaign("card2", 1, type = "SELF_HANDLED")
        )
        var single: SelfHandledCampaignData? = null
        InAppDisplayManager(app, sdk).showSelfHandledInApp { single = it }
        // The single-campaign call picks card1, the higher-priority campaign, and passes through
        // its custom payload as it is.
        assertEquals("card1", single!!.campaignData.campaignId)
        assertEquals("{\"offer\":\"card1\"}", single!!.selfHandledCampaign.payload)

        var all: SelfHandledCampaignsData? = null
        InAppDisplayManager(app, sdk).showSelfHandledInApps { all = it }
        // The multi-campaign call delivers both payloads in priority order.
        assertEquals(listOf("{\"offer\":\"card1\"}", "{\"offer\":\"card2\"}"), all!!.campaigns.map { it.payload })
    }

    @Test
    fun triggeredAndDelayedCampaignsAreShown() {
        val sdk = start(
            "display-later", campaign("triggered", 1, ""","trigger":{"primary_condition":{"event_name":"purchase"}}"""),
            campaign("delayed", 1, ""","display":{"delay":1}""")
        )
        // A campaign with a trigger is not among the general campaigns.
        assertNull(InAppManager.getCampaignCache(sdk).getGeneralCampaigns().find { it.meta.campaignId == "triggered" })
        val gate = CountDownLatch(1)
        // The blocked task thread holds back everything queued after it, including whatever
        // trackEvent queues.
        sdk.taskHandler.submit { gate.await() } // the in-app is shown well after the event is tracked
        ComponentProvider.getController(sdk).trackEvent(app, "purchase", EventProperties())
        // The sleep puts time between tracking and display, so the trigger_time check below can
        // tell the two apart.
        Thread.sleep(20)
        gate.countDown()
        assertEquals(1, waitForShown(sdk, "triggered"))
        // The payload request carries the tracked event with the time it was tracked.
        val event = JSONObject(stub.received("inapp-payload").single()).getJSONObject("event")
        assertEquals("purchase", event.getString("name"))
        val tracked = EventRouter(app, "", sdk).getDataPoints().single { "purchase" in it.details }.globalTime
        // The payload request's trigger_time is derived from the tracked data point's globalTime,
        // not from the time the in-app was shown.
        assertEquals(EventUtils.getTriggerTime(tracked), event.getString("trigger_time"))

        InAppDisplayManager(app, sdk).showGeneralInApp()
        // A campaign with a display delay is not shown by the general show call itself. It appears
        // later, after which the delayed cache is empty.
        assertEquals(0, shownCount(sdk, "delayed"))
        assertEquals(1, waitForShown(sdk, "delayed"))
        assertTrue(InAppManager.getCampaignCache(sdk).getDelayedCampaigns().isEmpty())

        // A sync without the triggered campaign drops its trigger path.
        val paths = TriggerEvaluatorRegistry.getStorage(app, sdk)
        // The triggered campaign owns one stored trigger path for IN_APP. A sync that leaves it
        // out removes that path.
        assertEquals(1, paths.getCampaigns(0, "IN_APP").count())
        Files.writeString(data.resolve("inapp/meta.json"), """{"min_delay_btw_inapps":0,"campaigns":[]}""")
        InAppManager.getRepository(app, sdk).run {
            syncMeta("app", "1", JsonObject(emptyMap()), JsonObject(emptyMap()), null)
            fetchCampaigns()
        }
        assertEquals(0, paths.getCampaigns(0, "IN_APP").count())
    }

    @Test
    fun aTrackedEventBringsItsSelfHandledCampaignToTheAppsListener() {
        val sdk = start("display-self-handled-trigger",
            campaign("card", 1, ""","trigger":{"primary_condition":{"event_name":"purchase"}}""", "SELF_HANDLED"))
        val received = CountDownLatch(1)
        var card: SelfHandledCampaignData? = null
        InAppModule.setSelfHandledListener(sdk) { card = it; received.countDown() }
        ComponentProvider.getController(sdk).trackEvent(app, "purchase", EventProperties())
        // The listener may be called off the test thread, so the test waits on the latch before
        // reading card.
        assertTrue(received.await(5, TimeUnit.SECONDS))
        assertEquals("card", card!!.campaignData.campaignId)
    }

    @Test
    fun aNewSessionShowsItsInApp() {
        val sdk = start("display-session", campaign("session", 1))
        assertEquals(0, shownCount(sdk, "session"))
        // A session change alone, with no explicit show call, must lead to the campaign being
        // shown.
        ComponentProvider.getController(sdk).userStateNotifier.onSessionChanged(UserSession("s", "t", null))
        assertEquals(1, waitForShown(sdk, "session"))
    }

    @Test
    fun aTestCampaignIsFetchedAndShown() {
        val sdk = start("display-test")
        campaign("preview")
        // The "preview" payload file is written before showTestInApp fetches it. The view shows up
        // in InAppCache's view map once the task and the main looper have run.
        InAppModule.showTestInApp(app, sdk, "preview", JSONObject(), "1")
        drain(sdk)
        shadowOf(app.mainLooper).idle()
        assertNotNull(InAppCache.getViewMap()["preview"])
    }

    /**
     * A single marker round, unlike the four rounds in the data tests. waitForShown calls it
     * repeatedly where more rounds are needed.
     */
    private fun drain(sdk: SdkInstance) {
        val latch = CountDownLatch(1)
        sdk.taskHandler.submit { latch.countDown() }
        latch.await(10, TimeUnit.SECONDS)
    }

    /**
     * Polls up to 50 times, draining and then sleeping 100 ms, and returns as soon as the count is
     * positive. If it never becomes positive, it returns the last count, so the assertion reports
     * the real value.
     */
    private fun waitForShown(sdk: SdkInstance, id: String): Int {
        repeat(50) {
            drain(sdk)
            if (shownCount(sdk, id) > 0) return shownCount(sdk, id)
            Thread.sleep(100)
        }
        return shownCount(sdk, id)
    }
}
