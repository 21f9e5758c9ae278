/*
 * Checks two sets of notification rules under Robolectric. The first is which rich template types
 * a RichPushEvaluator accepts at which API level. The second is when an animated image may be
 * shown, judged by its URL and by the device manufacturer's entry in the remote GIF config.
 */
package push

import config.InitConfig
import model.GifConfig
import model.InstanceMeta
import model.RemoteConfig
import model.SdkInstance
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pushbase.notification.isOemBlackListedForGif
import pushbase.notification.isValidAnimatedImageFormat
import richpush.RichPushEvaluator
import template.Card
import template.Widget

@RunWith(RobolectricTestRunner::class)
class PushRulesTest {
    /**
     * Builds an instance in which only the GIF config's manufacturer map varies; the default empty
     * map lists no manufacturer.
     */
    private fun instance(oems: Map<String, Int> = emptyMap()) =
        SdkInstance(InstanceMeta("rules"), InitConfig("rules", "http://127.0.0.1:9/"), RemoteConfig(gifConfig = GifConfig(oems)))

    @Test
    fun richPushIsEligibleForSupportedTypesAndTimersNeedApi24() {
        val evaluator = RichPushEvaluator(instance().logger)
        // Timer templates need API level 24, so 23 is refused; a blank or unsupported type name is
        // never eligible.
        assertTrue(evaluator.isEligible("timer", null, 24))
        assertFalse(evaluator.isEligible("timer", null, 23))
        assertTrue(evaluator.isEligible(null, "timerWithProgressbar", 30))
        assertFalse(evaluator.isEligible("carousel", null, 30))
        assertFalse(evaluator.isEligible(" ", null, 30))
        assertTrue(evaluator.hasTimer("timer", null))
        assertTrue(evaluator.hasTimerWithProgressbar(null, "timerWithProgressbar"))
        // Only the card whose image widget is built with 0 counts; a card whose only image widget
        // is built with 1 does not.
        assertTrue(evaluator.hasImageCard(Card(listOf(Widget(1, "text"), Widget(0, "image")))))
        assertFalse(evaluator.hasImageCard(Card(listOf(Widget(1, "image")))))
    }

    @Test
    fun animatedImagesNeedAGifOrWebpPathAndAnOemNotBlackListed() {
        // The extension check ignores case and the query string, but the text must parse as a URL,
        // so a bare name ending in .gif fails.
        assertTrue(isValidAnimatedImageFormat("http://127.0.0.1/x.GIF?v=1"))
        assertTrue(isValidAnimatedImageFormat("http://127.0.0.1/x.webp"))
        assertFalse(isValidAnimatedImageFormat("http://127.0.0.1/x.png"))
        assertFalse(isValidAnimatedImageFormat("not a url.gif"))
        // Keys are matched against the upper-cased manufacturer. With it mapped, -1 and 99 count
        // as blacklisted and 35 does not, and an entry for any other name never blocks.
        val oem = android.os.Build.MANUFACTURER.uppercase()
        assertTrue(isOemBlackListedForGif(instance(mapOf(oem to -1))))
        assertTrue(isOemBlackListedForGif(instance(mapOf(oem to 99))))
        assertFalse(isOemBlackListedForGif(instance(mapOf(oem to 35))))
        assertFalse(isOemBlackListedForGif(instance(mapOf("OTHER" to -1))))
    }
}
