package app.common;

import android.util.Log;

/**
 * Shared logger for the SDK's plain log messages.
 */
public class PlainLogger {

    private static final PlainLogger instance = new PlainLogger();

    public static PlainLogger getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.w("BaseInAppView", message);
    }
}
