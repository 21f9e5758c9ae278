/*
 * Robolectric tests that render in-app campaigns into a real Activity and check their views, click
 * actions and failure reporting. Each test writes campaign JSON with the string helpers below,
 * parses it with CampaignPayloadParser and shows it through ViewHandler. It then runs the main
 * looper and drains the SDK's task handler before asserting. Images and HTML assets come from a
 * local HTTP server that each test instance starts, so both the fetched and the 404 paths run
 * without a network. In-app display state sits in process-wide caches, which stop() resets after
 * every test.
 */
package inappviews

import actions.actionsFromJson
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwner
import app.core.ComponentProvider
import app.core.SdkStarter
import app.storage.EventRouter
import app.config.Size
import config.LogConfig
import campaign.payload.NativeCampaignPayload
import campaign.payload.ViewCreationMeta
import com.sun.net.httpserver.HttpServer
import inapp.api.CampaignPayloadParser
import inapp.cache.InAppCache
import inapp.display.InAppManager
import inapp.display.InAppPreferences
import inapp.display.ViewHandler
import inapp.view.NativeViewEngine
import model.SdkInstance
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.time.Duration
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class InAppViewsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A blank 40x20 RGB picture encoded as PNG bytes, so image widgets and HTML assets get
     * something Glide and the asset download can decode.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    // Images and HTML assets come from a server on this machine: /img.png is served, anything else is 404.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The "/" context matches every path, so any request other than /img.png reaches this
        // handler and gets the 404 branch.
        createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/img.png") png else null
            // A length of -1 tells HttpServer that no body follows, which the 404 reply needs; 0
            // would instead announce a chunked body of unknown size.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            // Closing ends the exchange on both branches; without it a 404 client would wait for a
            // body that never comes.
            exchange.close()
        }
        // Port 0 at creation lets the OS choose a free port, which url then reads back from the
        // bound address.
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"
    /**
     * The nanoTime suffix gives every test instance its own app id, and the base URL points at the
     * local server.
     */
    private val sdk: SdkInstance = SdkStarter.initialise(app, "views-${System.nanoTime()}", "$url/") { logConfig = LogConfig(3, true) }.sdkInstance
    /**
     * setup() drives the Activity through its creation and resume callbacks, and it is then
     * registered as the current activity for in-app display.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        .also { InAppPreferences.setCurrentActivity(it) }

    @After
    fun stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0)
        // The in-app UI state is process-wide: leave nothing showing for the next test.
        InAppPreferences.setInAppShowing(false)
        // show() looks views up in this map by campaign id, so an entry left behind could make a
        // later test find a view it never showed.
        InAppCache.getViewMap().clear()
    }

    /**
     * Extra JSON is spliced in before the closing brace and must start with a comma, e.g.
     * style(",\"position\":\"RIGHT\"") gives {"width":80,"height":0,"position":"RIGHT"}.
     */
    private fun style(extra: String = "") = """{"width":80,"height":0$extra}"""
    /**
     * actions is raw JSON and defaults to the literal null; content is inserted unescaped, so it
     * must not contain quotes.
     */
    private fun text(id: Int, viewType: String, content: String, actions: String = "null") =
        """{"type":"widget","id":$id,"view_type":"$viewType","actions":$actions,"component":{"content":"$content",
        "style":${style(""","font":{"size":14,"color":{"r":0,"g":0,"b":0}}""")}}}"""

    /** A pop-up with [widgets] in its scroll container, and a close button. */
    private fun nativePayload(widgets: String, primaryStyle: String = style()) = CampaignPayloadParser().parseNativePayload(JSONObject("""
        {"campaign_id":"c1","campaign_name":"pop","template_type":"NATIVE","display_type":"POP_UP",
         "campaign_context":{"cid":"c1"},
         "primary_container":{"id":1,"style":$primaryStyle,"widgets":[
           {"type":"container","id":2,"style":${style()},"widgets":[$widgets]},
           {"type":"widget","id":9,"view_type":"CLOSE_BUTTON","actions":[{"action_type":"DISMISS"}],
            "component":{"style":${style(""","position":"RIGHT"""")}}}]}}""")) as NativeCampaignPayload

    /**
     * Idling the main looper runs the work the handler posted, so the view is attached and cached
     * before the lookup; the result is null if nothing was cached for the campaign.
     */
    private fun show(payload: campaign.payload.CampaignPayload): View? {
        ViewHandler(app, sdk).showInApp(activity, payload)
        shadowOf(Looper.getMainLooper()).idle()
        return InAppCache.getViewMap()[payload.campaignId]
    }

    /**
     * Each round submits a task that only counts down and waits up to 10 seconds for it. Repeating
     * gives work queued by earlier tasks a turn to finish. A timeout is not reported here; the
     * assertions that follow catch it.
     */
    private fun drain() = repeat(3) {
        val latch = CountDownLatch(1)
        sdk.taskHandler.submit { latch.countDown() }
        latch.await(10, TimeUnit.SECONDS)
    }

    @Test
    fun nativePopUpRunsItsClickActions() {
        // Widgets are looked up by derived ids: 30000 plus the widget id for widgets (id 3 gives
        // 30003) and 20000 plus the id for the primary container (id 1 gives 20001).
        val view = show(nativePayload("""
            ${text(3, "TEXT", "Hello")},
            {"type":"widget","id":4,"view_type":"IMAGE","component":{"image_url":"$url/img.png","style":${style()}}},
            ${text(5, "BUTTON", "Copy", """[{"action_type":"COPY_TEXT","text":"CODE10"},
                {"action_type":"TRACK_DATA","track_type":"EVENT","name":"coupon_copied","attributes":{"code":"CODE10"}},
                {"action_type":"DISMISS"}]""")}""", style(""","background":{"color":{"r":255,"g":255,"b":255}},"border":{"radius":8,"width":2}""")))!!
        // The pop-up must be a child of the Activity's content frame, not only present in the
        // cache.
        assertTrue(activity.findViewById<FrameLayout>(android.R.id.content)!!.indexOfChild(view) >= 0)
        // The pop-up's corners are rounded by the border's radius.
        val outline = android.graphics.Outline()
        view.findViewById<View>(20001)!!.run { outlineProvider.getOutline(this, outline) }
        // The radius of 8 is in dp, so it is scaled by the screen density; on a density of 1.0 the
        // expected value is 8 pixels, within 0.5.
        assertEquals(8 * activity.resources.displayMetrics.density, outline.radius, 0.5f)
        assertEquals("Hello", view.findViewById<TextView>(30003)!!.text.toString())
        // Glide puts the downloaded picture into the image widget on the main thread.
        val image = view.findViewById<ImageView>(30004)!!
        // Glide delivers the decoded image through main-thread messages, so the loop advances the
        // main looper in 50 ms steps for up to 10 seconds until a drawable appears.
        val end = System.currentTimeMillis() + 10_000
        while (image.drawable == null && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertNotNull(image.drawable)

        // The click runs three actions in order: copy CODE10, track coupon_copied, then dismiss.
        view.findViewById<View>(30005)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Event tracking goes through the SDK's task handler, so the queue is drained before the
        // stored data points are read.
        drain()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("CODE10", clipboard.primaryClip!!.getItemAt(0).text)
        // Dismissing detaches the view and also removes its entry from the view map.
        assertNull(view.parent)
        assertNull(InAppCache.getViewMap()["c1"])
        val events = EventRouter(app, "", sdk).getDataPoints().map { it.toString() }
        assertTrue(events.any { it.contains("coupon_copied") })
    }

    /**
     * The rating widget has five stars but icons only for the values 3 and 5; each icon's
     * description is the text that SET_TEXT copies.
     */
    private fun rating(id: Int, actions: String) = """{"type":"widget","id":$id,"view_type":"CUSTOM_RATING","actions":$actions,
        "component":{"style":${style(""","number_of_stars":5""")},"rating_icons":[
          {"value":3,"description":"Okay","selected":{"icon":"*"},"unselected":{"icon":"-"}},
          {"value":5,"description":"Great","selected":{"icon":"*"},"unselected":{"icon":"-"}}]}}"""

    @Test
    fun ratingChangeSetsTextAndConditionRunsOnlyTheMatchingBranch() {
        val view = show(nativePayload("""
            ${rating(2, """[{"action_type":"RATING_CHANGE","actions":[{"action_type":"SET_TEXT","widget_id":3}]}]""")},
            ${text(3, "TEXT", "")},
            ${text(6, "BUTTON", "Send", """[{"action_type":"CONDITION_ACTION","widget_id":2,"conditions":[
                {"attribute":{"name":"rating","operator":"is","data_type":"double","value":5},"actions":[{"action_type":"COPY_TEXT","text":"five"}]},
                {"attribute":{"name":"rating","operator":"lessThan","data_type":"double","value":5},"actions":[{"action_type":"COPY_TEXT","text":"less"}]}]}]""")}"""))!!
        // Setting the rating to 3 fires RATING_CHANGE, whose SET_TEXT action writes the matching
        // icon's description, "Okay", into widget 3.
        view.findViewById<RatingBar>(30002)!!.rating = 3f
        assertEquals("Okay", view.findViewById<TextView>(30003)!!.text.toString())

        // CONDITION_ACTION reads widget 2's rating of 3: "is 5" fails and "lessThan 5" holds, so
        // only the "less" copy runs. The clipboard is checked without draining, so the copy
        // happens within the click.
        view.findViewById<View>(30006)!!.performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("less", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun userInputTracksTheRatingAndRunsItsOtherActions() {
        // The rating widget has no actions of its own; the button's USER_INPUT action reads widget
        // 2's value and passes it on to its nested actions.
        val view = show(nativePayload("""${rating(2, "null")},
            ${text(6, "BUTTON", "Send", """[{"action_type":"USER_INPUT","input_type":"RATING","widget_id":2,"actions":[
                {"action_type":"TRACK_DATA","track_type":"EVENT","name":"stars_given","attributes":{"src":"pop"}},{"action_type":"DISMISS"}]}]""")}"""))!!
        view.findViewById<RatingBar>(30002)!!.rating = 5f
        view.findViewById<View>(30006)!!.performClick()
        drain()
        assertNull(view.parent)
        // single() also requires exactly one stars_given data point; it must carry the rating as
        // the double 5.0 together with the configured src attribute.
        val rated = EventRouter(app, "", sdk).getDataPoints().map { it.toString() }.single { it.contains("stars_given") }
        assertTrue(rated, rated.contains("5.0") && rated.contains("pop"))
    }

    @Test
    fun intentActionsStartTheirActivities() {
        val payload = nativePayload(text(3, "TEXT", "x"))
        val handler = inapp.display.ActionHandler(activity, sdk)
        // The parser drops the UNKNOWN entry, which leaves four actions.
        val parsed = actionsFromJson(org.json.JSONArray("""[{"action_type":"SHARE","text":"hi"},{"action_type":"CALL","phone":"123"},
            {"action_type":"SMS","phone":"123","message":"yo"},{"action_type":"NAVIGATE_SETTINGS"},{"action_type":"UNKNOWN"}]"""))!!
        assertEquals(4, parsed.size)
        // Actions run directly through ActionHandler on a detached View, with no pop-up shown.
        parsed.forEach { handler.executeAction(View(activity), it, payload) }
        // nextStartedActivity hands back the most recently started intent first and null once none
        // are left, which ends the sequence; reversing it restores execution order.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.action }.toList()
        // SHARE opens a chooser, CALL the dialer, SMS a view intent, and NAVIGATE_SETTINGS the
        // app's notification settings.
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_DIAL, Intent.ACTION_VIEW, android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS), started.reversed())
    }

    @Test
    fun backKeyDismissesTheInApp() {
        val view = show(nativePayload(text(3, "TEXT", "x")))!!
        // The key event is dispatched straight to the pop-up view; it must report the back key as
        // consumed and dismiss the campaign.
        val consumed = view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(consumed)
        assertNull(view.parent)
        assertNull(InAppCache.getViewMap()["c1"])
    }

    @Test
    @Config(qualifiers = "television")
    fun tvInAppsAreRemovedWhenTheAppGoesToTheBackground() {
        val view = show(nativePayload(text(3, "TEXT", "x")))!!
        // onStop is called directly on the SDK's process observer, standing in for the app going
        // to the background on a television configuration.
        ComponentProvider.getController(sdk).processObserver!!.onStop(ProcessLifecycleOwner.get())
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(view.parent)
        assertTrue(InAppCache.getCampaignMap(sdk).isEmpty())
    }

    @Test
    fun anImageThatCannotBeFetchedReportsItsFailure() {
        val payload = nativePayload("""{"type":"widget","id":4,"view_type":"IMAGE","component":{"image_url":"$url/missing.png","style":${style()}}}""")
        // With the image returning 404, view creation yields null instead of a view without its
        // picture.
        assertNull(NativeViewEngine(activity, sdk, payload, ViewCreationMeta(Size(1080, 1920), 0)).createInAppView())
        // The failure is recorded by the delivery logger and persisted here, so it can be read
        // back under campaign c1 with the key IMP_IMG_FTH_FLR.
        InAppManager.getDeliveryLogger(sdk).writeStatsToStorage(app)
        val stats = data.local.LocalDataStore(app, ComponentProvider.getDbAdapter(app, sdk), sdk).getStats().single().statsJson
        assertTrue(stats.getJSONObject("c1").has("IMP_IMG_FTH_FLR"))
        // An image widget with no image_url also leaves nothing shown.
        assertNull(show(nativePayload("""{"type":"widget","id":4,"view_type":"IMAGE","component":{"style":${style()}}}""")))
    }

    @Test
    fun htmlCampaignLoadsItsPageWithItsAssets() {
        // The assets map ties the file name used in the HTML to the URL it is downloaded from.
        val payload = CampaignPayloadParser().parseHtmlPayload(JSONObject("""
            {"campaign_id":"h1","campaign_name":"web","template_type":"HTML","campaign_context":{"cid":"h1"},
             "html":"<img src='img.png'>","assets":{"img.png":"$url/img.png"}}"""))
        // The shown view is a ViewGroup whose first child is the WebView.
        val view = show(payload) as android.view.ViewGroup
        val webView = view.getChildAt(0) as WebView
        val dir = inapp.cache.HtmlAssetsCacheCleaner(app, sdk).campaignDir("h1")
        assertTrue(java.io.File(dir, "img.png").exists())
        // The page is loaded with the campaign's asset directory as its base URL, so the relative
        // src img.png resolves to the downloaded file.
        assertEquals("file://${dir.absolutePath}/", shadowOf(webView).lastLoadDataWithBaseURL.baseUrl)

        val failing = CampaignPayloadParser().parseHtmlPayload(JSONObject("""
            {"campaign_id":"h2","campaign_name":"web","template_type":"HTML","campaign_context":{"cid":"h2"},
             "html":"x","assets":{"a.png":"$url/missing.png"}}"""))
        // One asset that cannot be downloaded keeps the whole HTML campaign from being shown.
        assertNull(show(failing))
    }
}
