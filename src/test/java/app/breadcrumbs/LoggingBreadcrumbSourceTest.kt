package app.breadcrumbs

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggingBreadcrumbSourceTest {

    @Test
    fun aListenerIsNotKeptAndTheRefusalIsLogged() {
        var received = 0
        LoggingBreadcrumbSource().addListener { received++ }
        assertEquals(listOf("Could not register handler for breadcrumbs events."), ShadowLog.getLogsForTag("BaseInAppView").map { it.msg })
        assertEquals(0, received)
    }
}
