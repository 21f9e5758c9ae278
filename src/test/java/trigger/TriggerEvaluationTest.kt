/*
 * Exercises trigger-based campaign evaluation end to end under Robolectric. Campaigns with a
 * primary event and a timed secondary event are registered through TriggerEvaluatorRegistry.
 * Events are then tracked through the core controller or fed straight to a CampaignManager, and
 * every outcome reaches the shared listener, which records it as a string in results. Helpers
 * build an instance per app id, a two-step trigger and a drain that waits on the instance's task
 * handler. Further tests cover restarting over the same database, migrating paths into encrypted
 * storage, removing and deleting paths, TriggerEvaluator's status rules and the enriched-event
 * JSON mapping.
 */
package trigger

import config.ConfigSyncer
import config.InitConfig
import config.StorageEncryptionConfig
import config.StorageSecurityConfig
import exceptions.CacheMissingException
import inapp.trigger.EnrichedEventMapper
import inapp.trigger.LocalRepositoryImpl
import model.EnrichedEvent
import model.InstanceMeta
import model.RemoteConfig
import model.SdkInstance
import models.CampaignEvaluationListener
import models.CampaignFailureReason
import models.CampaignPathInfo
import models.CampaignStatus
import models.Module
import models.TriggerEvent
import models.TriggerPoint
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.Storage
import storage.query.QueryParams
import trigger.evaluator.CampaignManager
import trigger.evaluator.TriggerCampaignParser
import trigger.evaluator.TriggerEvaluator
import trigger.evaluator.TriggerEvaluatorModule
import trigger.evaluator.TriggerEvaluatorRegistry
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TriggerEvaluationTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Filled by the listener in call order; each test asserts the whole list, so any unexpected
     * callback fails it.
     */
    private val results = mutableListOf<String>()
    private val listener = object : CampaignEvaluationListener {
        override fun onCampaignEvaluationSuccess(campaigns: Map<String, CampaignPathInfo>) {
            // Sorting keeps the string stable when several campaigns complete at once.
            results += "success ${campaigns.keys.sorted()}"
        }

        override fun onCampaignEvaluationFailed(failureReason: CampaignFailureReason, campaignIds: Set<String>) {
            results += "$failureReason $campaignIds"
        }

        override fun onTriggerEvaluationFailed(campaigns: Map<String, CampaignPathInfo>) {
            results += "not matched ${campaigns.keys}"
        }
    }

    /**
     * The restart and migration tests build two instances with one app id and expect the second to
     * see what the first stored; encrypted sets the storage encryption flag.
     */
    private fun instance(appId: String, encrypted: Boolean = false) = SdkInstance(
        InstanceMeta(appId),
        InitConfig(appId, "http://localhost").apply {
            storageSecurityConfig = StorageSecurityConfig(StorageEncryptionConfig(encrypted))
        },
        RemoteConfig()
    )

    /** Added, then Bought with color "red" within ten minutes. */
    private fun trigger(expiry: Long = System.currentTimeMillis() + 3_600_000) = JSONObject(
        """{"expiry_time": $expiry, "primary_condition": {"event_name": "Added"},
           "secondary_condition": {"event_name": "Bought", "wait_period": 600000, "attributes":
             {"name": "color", "operator": "is", "data_type": "string", "value": "red"}}}"""
    )

    /**
     * Runs twice; each round submits a task that counts down a latch and waits up to five seconds
     * for it. The await result is ignored, so a timeout lets the test go on rather than fail.
     */
    private fun drain(sdkInstance: SdkInstance) = repeat(2) {
        val latch = CountDownLatch(1)
        sdkInstance.taskHandler.submit { latch.countDown() }
        latch.await(5, TimeUnit.SECONDS)
    }

    /** The start: the campaign manager is set going and the in-app module is added with [listener]. */
    private fun start(sdkInstance: SdkInstance) {
        TriggerEvaluatorRegistry.getCampaignManager(context, sdkInstance).initialiseForInitialisedModules(context)
        TriggerEvaluatorRegistry.getTriggerEvaluator(context, sdkInstance, Module.IN_APP).initialise(listener)
        drain(sdkInstance)
    }

    /** An event the app tracks through the core. */
    private fun track(sdkInstance: SdkInstance, name: String, color: String? = null) =
        app.core.ComponentProvider.getController(sdkInstance)
            .trackEvent(context, name, properties.EventProperties().apply { color?.let { addAttribute("color", it) } })

    /**
     * Reads back the ids of the in-app paths currently stored.
     */
    private fun storedIds(sdkInstance: SdkInstance) = TriggerEvaluatorRegistry.getStorage(context, sdkInstance)
        .getCampaigns(0, Module.IN_APP.name).map { it.getString("campaign_id") }

    @Test
    fun primaryThenMatchingSecondaryEventCompletesTheCampaign() {
        val sdkInstance = instance("complete")
        start(sdkInstance)
        TriggerEvaluatorRegistry.getTriggerEvaluator(context, sdkInstance, Module.IN_APP)
            .updateCampaignForEvaluation("c1", trigger())
        // Bought before any Added matches no path. The later Bought with Red still passes the
        // filter because is compares without case, so exactly one success is reported.
        track(sdkInstance, "Bought", "red")
        track(sdkInstance, "Added")
        track(sdkInstance, "Bought", "Red")
        assertEquals(listOf("success [c1]"), results)
    }

    @Test
    fun theRemoteConfigSwitchesAttributeFiltersToTheKotlinEngine() {
        val sdkInstance = SdkInstance(InstanceMeta("kmm"), InitConfig("kmm", "http://localhost"), ConfigSyncer.toRemoteConfig("""{"ce_kmm":"allowed"}"""))
        start(sdkInstance)
        // Adds negate to the secondary's attribute filter, so it holds only when color is not red.
        val notRed = trigger().apply { getJSONObject("secondary_condition").getJSONObject("attributes").put("negate", true) }
        TriggerEvaluatorRegistry.getTriggerEvaluator(context, sdkInstance, Module.IN_APP).updateCampaignForEvaluation("c1", notRed)
        track(sdkInstance, "Added")
        // This Bought carries no color attribute.
        track(sdkInstance, "Bought")
        // The Java engine passes a negated filter on an absent attribute; the Kotlin engine does not.
        assertEquals(listOf("not matched [c1]"), results)
    }

    @Test
    fun notMatchingAttributeExpiredCampaignAndUnregisteredModuleFail() {
        val sdkInstance = instance("failures")
        start(sdkInstance)
        val inApp = TriggerEvaluatorRegistry.getTriggerEvaluator(context, sdkInstance, Module.IN_APP)
        inApp.updateCampaignForEvaluation("live", trigger())
        // An expiry of 1 is long past, so this campaign ends at its first event. The push campaign
        // yields no callback because start initialised only the in-app module.
        inApp.updateCampaignForEvaluation("old", trigger(expiry = 1))
        TriggerEvaluatorRegistry.getTriggerEvaluator(context, sdkInstance, Module.PUSH)
            .updateCampaignForEvaluation("push", trigger())
        track(sdkInstance, "Added")
        track(sdkInstance, "Bought", "blue")
        track(sdkInstance, "Bought")
        // Added reports the expired campaign, and both Bought events fail live: blue for its
        // value, the bare one for the missing attribute.
        assertEquals(
            listOf("CAMPAIGN_EXPIRED [old]", "not matched [live]", "not matched [live]"), results
        )
        // The push module was never initialised, so its cache holds no paths and asking for them
        // throws.
        assertThrows(CacheMissingException::class.java) {
            TriggerEvaluatorRegistry.getCacheManager(sdkInstance).getCampaignPaths(Module.PUSH)
        }
    }

    @Test
    fun pathsLastAcrossANewStartFromTheSameDatabase() {
        val sdkInstance = instance("restart")
        start(sdkInstance)
        TriggerEvaluatorRegistry.getTriggerEvaluator(context, sdkInstance, Module.IN_APP)
            .updateCampaignForEvaluation("c1", trigger())
        // Storage of the first instance, checked again at the end.
        val storage = TriggerEvaluatorRegistry.getStorage(context, sdkInstance)
        // stored before its secondary path was built: the start must build and store it
        storage.persistCampaignPath(TriggerCampaignParser.fromCampaignPayload(trigger().put("module", "IN_APP"), "c2")!!)
        drain(sdkInstance)

        // A second instance with the same app id, and a CampaignManager built directly rather than
        // taken from the registry, stand for a fresh start over the same database.
        val restarted = instance("restart")
        val campaignManager = CampaignManager(restarted, context)
        campaignManager.initialiseForInitialisedModules(context)
        drain(restarted)
        campaignManager.onEventPerformed(context, EnrichedEvent("Added", JSONObject()))
        campaignManager.onEventPerformed(context, EnrichedEvent("Bought", JSONObject().put("color", "red")))
        drain(restarted)
        // Both the path stored through the evaluator and the one persisted directly complete, and
        // after the start no campaign is left listed as missing its path.
        assertEquals(listOf("success [c1, c2]"), results)
        assertTrue(storage.getMissedPathCampaigns(Module.IN_APP.name).isEmpty())
    }

    @Test
    fun encryptionMigrationCopiesEncryptedPaths() {
        // The plain instance's PUSH path is written first, then onDatabaseMigration copies from
        // the plain adapter to the encrypted one.
        val plain = instance("migration")
        TriggerEvaluatorRegistry.getStorage(context, plain)
            .persistCampaignPath(TriggerCampaignParser.fromCampaignPayload(trigger().put("module", "PUSH"), "c1")!!)
        val encrypted = instance("migration", encrypted = true)
        val encryptedStorage = Storage(context, encrypted)
        TriggerEvaluatorModule().onDatabaseMigration(
            context, plain, encrypted, Storage(context, plain).dbAdapter, encryptedStorage.dbAdapter
        )

        // Reading through the encrypted instance's repository yields exactly one campaign, with
        // its secondary path intact.
        val entity = LocalRepositoryImpl(context, encryptedStorage.dataAccessor, encrypted)
            .getActiveCampaignsForModule(Module.PUSH).single()
        assertEquals("c1", entity.campaignId)
        assertEquals("Bought", entity.campaignPath.getJSONObject("secondary_condition").getString("event_name"))
        // The raw column text differs from the path's JSON, so the copy is not stored as the plain
        // JSON.
        encryptedStorage.dbAdapter.query("TRIGGERED_CAMPAIGN_PATHS", QueryParams(arrayOf("trigger_campaign_path"), null))!!
            .use { it.moveToFirst(); assertNotEquals(entity.campaignPath.toString(), it.getString(0)) }
    }

    @Test
    fun campaignManagerUpdatesRemovesAndDeletesPaths() {
        val sdkInstance = instance("manager")
        start(sdkInstance)
        val campaignManager = TriggerEvaluatorRegistry.getCampaignManager(context, sdkInstance)
        for (id in listOf("a", "b")) {
            TriggerEvaluatorRegistry.getTriggerEvaluator(context, sdkInstance, Module.IN_APP)
                .updateCampaignForEvaluation(id, trigger())
        }
        // Updating a with 5 stores 5 as its last_updated_time, read back from the campaign rows.
        campaignManager.updateCampaignsForEvaluation(context, "a", trigger(), 5, false, mutableSetOf())
        val expiries = TriggerEvaluatorRegistry.getStorage(context, sdkInstance).getCampaigns(0, "IN_APP")
            .associate { it.getString("campaign_id") to it.getLong("last_updated_time") }
        assertEquals(5L, expiries["a"])

        // The list names the campaigns to keep: a is removed, so only b completes on the next pair
        // of events and only b stays stored.
        campaignManager.removeNonActiveCampaign(context, listOf("b"))
        track(sdkInstance, "Added")
        track(sdkInstance, "Bought", "red")
        assertEquals(listOf("success [b]"), results)
        assertEquals(listOf("b"), storedIds(sdkInstance))

        // After every path is deleted the same events add no callback, so results still holds one
        // entry and storage is empty.
        campaignManager.deleteAllCampaignPaths(context)
        track(sdkInstance, "Added")
        track(sdkInstance, "Bought", "red")
        assertEquals(1, results.size)
        assertEquals(emptyList<String>(), storedIds(sdkInstance))
    }

    @Test
    fun campaignStatusRules() {
        // Calls TriggerEvaluator directly on a parsed path, with no listener or storage involved.
        val evaluator = TriggerEvaluator(instance("rules"))
        val info = TriggerCampaignParser.fromCampaignPayload(trigger().put("module", "IN_APP"), "r")!!
        // The parsed trigger has one primary node with one child. A TriggerPoint on the primary
        // only starts the path, and one on the child completes it.
        val primary = TriggerPoint(info.nodes.single())
        val secondary = TriggerPoint(info.nodes.single().child.single())
        assertEquals(CampaignStatus.PATH_NOT_COMPLETED, evaluator.evaluateCampaign(primary, info))
        assertEquals(CampaignStatus.SUCCESS, evaluator.evaluateCampaign(secondary, info))
        // A start 61 seconds beyond the 600000 ms wait period makes the secondary path expire.
        info.secondaryPathStartTime = System.currentTimeMillis() - 600_000 - 61_000
        assertEquals(CampaignStatus.SECONDARY_PATH_EXPIRED, evaluator.evaluateCampaign(secondary, info))
        val expired = TriggerCampaignParser.fromCampaignPayload(trigger(expiry = 1).put("module", "IN_APP"), "e")!!
        assertEquals(CampaignStatus.CAMPAIGN_EXPIRED, evaluator.evaluateCampaign(primary, expired))
        // A payload without a module field gives null.
        assertNull(TriggerCampaignParser.fromCampaignPayload(trigger(), "no module"))

        val event = TriggerEvent("Bought", JSONObject(), null, null)
        // The match holds when the event name matches with empty attributes and fails for another
        // name, even with no filter.
        assertTrue(evaluator.evaluateEnrichedEvent(event, "Bought", JSONObject()))
        assertEquals(false, evaluator.evaluateEnrichedEvent(event, "Added", null))
    }

    @Test
    fun enrichedEventJsonRoundTrip() {
        val event = EnrichedEvent("Bought", JSONObject().put("color", "red"))
        // JSON and back keeps the name and attributes. Null maps to null, and JSON holding only a
        // name gives an empty attributes object.
        val back = EnrichedEventMapper.enrichedEventFromJson(EnrichedEventMapper.enrichedEventToJson(event))!!
        assertEquals("Bought" to "red", back.name to back.attributes.getString("color"))
        assertNull(EnrichedEventMapper.enrichedEventFromJson(EnrichedEventMapper.enrichedEventToJson(null)))
        assertEquals(0, EnrichedEventMapper.enrichedEventFromJson(JSONObject().put("enrichedEventName", "x"))!!.attributes.length())
    }
}
