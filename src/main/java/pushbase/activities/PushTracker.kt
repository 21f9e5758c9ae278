package pushbase.activities

import android.app.Activity
import android.os.Bundle
import pushbase.internal.PushHelper

/** Opened by a click on a notification or one of its buttons. */
class PushTracker : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.extras?.let { PushHelper.onNotificationClicked(applicationContext, it) }
        finish()
    }
}
