package app.common;

import android.util.Log;

/**
 * Shared logger for the SDK's plain log messages.
 */
public class BaseInAppView {

    private static final BaseInAppView instance = new BaseInAppView();

    public static BaseInAppView getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.w("BaseInAppView", message);
    }
}
