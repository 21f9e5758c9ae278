/*
 * Never registers the listener; each addListener call only logs that breadcrumb events cannot be
 * handled.
 */
package app.breadcrumbs;

import app.common.PlainLogger;

public class LoggingBreadcrumbSource implements BreadcrumbSource {

    @Override
    public void addListener(final BreadcrumbListener listener) {
        PlainLogger.getInstance().log("Could not register handler for breadcrumbs events.");
    }
}
