package app.breadcrumbs;

import app.common.BaseInAppView;

public class LoggingBreadcrumbSource implements BreadcrumbSource {

    @Override
    public void addListener(final BreadcrumbListener listener) {
        // The listener is never stored, so it receives nothing; only a log message is written.
        BaseInAppView.getInstance().log("Could not register handler for breadcrumbs events.");
    }
}
