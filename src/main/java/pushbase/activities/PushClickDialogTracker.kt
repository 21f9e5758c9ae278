/*
 * Passes a remind-later tap's extras to PushHelper.onRemindLater, then finishes at once without
 * showing any screen.
 */
package pushbase.activities

import android.app.Activity
import android.os.Bundle
import pushbase.internal.PushHelper

/** Opened by a "remindLater" button. */
class PushClickDialogTracker : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.extras?.let { PushHelper.onRemindLater(applicationContext, it) }
        finish()
    }
}
