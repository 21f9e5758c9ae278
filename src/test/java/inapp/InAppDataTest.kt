/*
 * Covers the data side of the in-app module against a BackendStub that serves the shared fixtures
 * in stubs/data: campaign sync and asset clean-up on app open, payload building, shown-state
 * updates, stats and test-in-app uploads, and a failing meta sync. Campaigns are read back from
 * the repository's entities through CampaignMapper and keyed by campaign id, so the assertions see
 * what was stored rather than what is cached. Because the data directory is shared and read-only
 * here, the stored campaigns are the same in each test.
 */
package inapp

import android.app.Activity
import app.campaign.CampaignContext
import app.core.ComponentProvider
import app.core.SdkStarter
import campaign.payload.HtmlCampaignPayload
import campaign.payload.InAppTriggerSource
import campaign.payload.NativeCampaignPayload
import campaigns.Campaign
import enums.UpdateType
import inapp.appopen.UpdateCampaignState
import inapp.cache.AnalyticsTracker
import inapp.display.InAppManager
import inapp.display.MetaSyncManager
import inapp.test.TestInAppTrackingEvent
import layout.ViewType
import model.SdkInstance
import org.json.JSONObject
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
import repository.CampaignMapper
import stubs.BackendStub
import types.EvaluationResult
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class InAppDataTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Unlike the core tests, this stub serves the fixed stubs/data directory, resolved against the
     * working directory.
     */
    private val stub = BackendStub(0, Paths.get("stubs/data")).apply { start() }

    @After
    fun stop() = stub.stop()

    private fun start(appId: String): SdkInstance =
        SdkStarter.initialise(app, appId, "http://127.0.0.1:${stub.port()}/").sdkInstance

    private fun campaigns(sdk: SdkInstance): Map<String, Campaign> = CampaignMapper()
        .toCampaigns(InAppManager.getRepository(app, sdk).getAllCampaignEntities()).associateBy { it.meta.campaignId }

    /**
     * Four rounds, each one idling the main looper after its marker task has run. Main-thread work
     * posted from the task thread therefore runs too, and so does any task it queues back.
     */
    private fun drain(sdk: SdkInstance) = repeat(4) {
        val latch = java.util.concurrent.CountDownLatch(1)
        sdk.taskHandler.submit { latch.countDown() }
        latch.await(10, java.util.concurrent.TimeUnit.SECONDS)
        shadowOf(app.mainLooper).idle()
    }

    @Test
    fun appOpenSyncsTheCampaignsAndTheirPayloadsParse() {
        val sdk = start("inapp-open")
        val cleaner = inapp.cache.HtmlAssetsCacheCleaner(app, sdk)
        // Writes an asset file under the directory of a campaign "gone" that the sync does not
        // deliver. The first app open is expected to delete it.
        val stale = java.io.File(cleaner.campaignDir("gone"), "a.png").apply { parentFile!!.mkdirs(); writeText("x") }
        Robolectric.buildActivity(Activity::class.java).setup()
        ComponentProvider.getController(sdk).openApp(app) // the core's app open
        drain(sdk)
        // The first open cleans the assets of campaigns that are gone.
        assertFalse(stale.exists())

        // The malformed campaign is skipped, the other two are stored.
        assertEquals(setOf("welcome", "promo"), campaigns(sdk).keys)
        // Exactly one meta request was made, and its body carries an "identifiers" key.
        assertTrue(stub.received("inapp-meta").single().contains("\"identifiers\""))
        // The app open showed the higher-priority campaign; the view reported it shown.
        assertEquals(1, campaigns(sdk).getValue("welcome").state.count)

        val repository = InAppManager.getRepository(app, sdk)
        // "welcome" builds a native payload whose second widget in the primary container is the
        // close button.
        val native = repository.buildPayload(campaigns(sdk).getValue("welcome"), "Main", null, JSONObject(), null, JSONObject())
        assertEquals(ViewType.CLOSE_BUTTON, ((native as NativeCampaignPayload).primaryContainer.widgets[1] as campaign.payload.InAppWidget).viewType)
        // A CampaignContext created from another's payload equals the original, so the set holds
        // just one element.
        assertEquals(1, setOf(native.campaignContext, CampaignContext.create(native.campaignContext.payload)).size)
        val html = repository.buildPayload(campaigns(sdk).getValue("promo"), "Main", null, JSONObject(), null, JSONObject())
        assertEquals("<html><body>Sale</body></html>", (html as HtmlCampaignPayload).htmlPayload)

        // An open a second later leaves them: the clean-up waits fifteen minutes.
        stale.apply { parentFile!!.mkdirs(); writeText("x") }
        // Waits just over a second so the second open comes later in time, which is still far
        // short of the clean-up interval.
        Thread.sleep(1_100)
        ComponentProvider.getController(sdk).openApp(app)
        drain(sdk)
        assertTrue(stale.exists())
    }

    @Test
    fun onlySelfHandledCampaignsAreUpdatedWhenTheAppReportsThem() {
        val sdk = start("inapp-self-handled")
        val repository = InAppManager.getRepository(app, sdk)
        // Syncs the meta with empty objects and no test meta, which stores the fixture campaigns,
        // "welcome" among them.
        repository.syncMeta("app", "1", kotlinx.serialization.json.JsonObject(emptyMap()), kotlinx.serialization.json.JsonObject(emptyMap()), null)
        val selfHandled = CampaignMapper().campaignFromJson(
            JSONObject("""{"campaign_id":"card","campaign_name":"Card","expiry_time":4102444800000,"template_type":"SELF_HANDLED"}""")
        )
        val localStore = data.local.LocalDataStore(app, ComponentProvider.getDbAdapter(app, sdk), sdk)
        // Saves the synced entities together with the extra self-handled campaign "card".
        localStore.saveCampaigns(repository.getAllCampaignEntities() + selfHandled)

        UpdateCampaignState(app, sdk, UpdateType.SHOWN, "card", true).update()
        UpdateCampaignState(app, sdk, UpdateType.SHOWN, "welcome", true).update()
        UpdateCampaignState(app, sdk, UpdateType.SHOWN, "unknown", true).update()

        assertEquals(1, campaigns(sdk).getValue("card").state.count)
        assertEquals(0, campaigns(sdk).getValue("welcome").state.count)
        assertTrue(repository.getGlobalState().lastShowTime > 0)
    }

    @Test
    fun deliveryStatsReachTheServerAndAreKeptUntilTheyDo() {
        val sdk = start("inapp-stats")
        val repository = InAppManager.getRepository(app, sdk)
        repository.syncMeta("app", "1", kotlinx.serialization.json.JsonObject(emptyMap()), kotlinx.serialization.json.JsonObject(emptyMap()), null)
        InAppManager.getDeliveryLogger(sdk).logEvaluationFailure(campaigns(sdk).getValue("promo"), EvaluationResult.EXPIRY)
        InAppManager.getDeliveryLogger(sdk).writeStatsToStorage(app)
        stub.stop()
        repository.uploadStats()
        // The new stub reuses the old port, so the SDK's base URL still reaches it.
        val restarted = BackendStub(stub.port(), Paths.get("stubs/data")).apply { start() }
        try {
            repository.uploadStats()
            repository.uploadStats()
            val sent = JSONObject(restarted.received("inapp-stats").single())
            // The one EXPIRY failure logged for "promo" is the only entry under that key.
            assertEquals(1, sent.getJSONObject("stats").getJSONObject("promo").getJSONArray("EXPIRY").length())
        } finally {
            restarted.stop()
        }
    }

    @Test
    fun testInAppFetchesItsCampaignAndReportsItsEvents() {
        val sdk = start("inapp-test")
        val repository = InAppManager.getRepository(app, sdk)
        val payload = repository.fetchTestCampaign("welcome", JSONObject().put("cid", "t1"), "2")
        assertTrue(payload is NativeCampaignPayload)
        // The meta returned after fetching the test campaign is passed to syncMeta, which is how
        // the test version "2" ends up in the meta request.
        val meta = repository.getNortaVanMeta()
        assertNotNull(meta)
        repository.syncMeta("app", "1", kotlinx.serialization.json.JsonObject(emptyMap()), kotlinx.serialization.json.JsonObject(emptyMap()), meta)
        assertTrue(stub.received("inapp-meta").single().contains("\"test_inapp_version\":\"2\""))

        AnalyticsTracker.trackEvent(sdk, TestInAppTrackingEvent("TEST_EVENT", mapOf("a" to 1)))
        // The test event tracked for the fetched campaign is uploaded with that campaign's id and
        // the event name.
        assertTrue(repository.uploadTestInAppEvents())
        val batch = JSONObject(stub.received("inapp-test-events").single())
        assertEquals("welcome", batch.getString("campaignId"))
        assertEquals("TEST_EVENT", batch.getJSONArray("events").getJSONObject(0).getString("name"))
    }

    @Test
    fun aFailedMetaSyncIsReportedAndKeepsTheStoredCampaigns() {
        val sdk = start("inapp-sync-fail")
        MetaSyncManager(sdk).syncMeta(app, InAppTriggerSource.APP_OPEN, null, {}, {})
        stub.stop()
        var failed = false
        MetaSyncManager(sdk).syncMeta(app, InAppTriggerSource.APP_OPEN, null, {}, { failed = true })
        assertTrue(failed)
        assertEquals(setOf("welcome", "promo"), campaigns(sdk).keys)
        // The failure is reported as one analytics event, named TEST_INAPP_META_SYNC_FAIL and
        // carrying this instance's app id.
        assertEquals(listOf("TEST_INAPP_META_SYNC_FAIL" to "inapp-sync-fail"), AnalyticsTracker.takeEvents(sdk).map { it.name to it.attributes["appId"] })
    }
}
