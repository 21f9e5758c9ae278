/*
 * Packages one request and its handler as a Runnable that hands both to the static
 * DispatchHandler.dispatch when run.
 */
package app.core;

import tasks.TaskExecutor;

import dispatch.DispatchRequest;

/**
 * Runs a dispatch of the request through the handler.
 */
public final class DispatchTask implements Runnable {

    public final DispatchHandler handler;
    public final DispatchRequest request;

    public DispatchTask(
        TaskExecutor executor,
        DispatchRequest request,
        DispatchHandler dispatchHandler) {
        this.request = request;
        this.handler = dispatchHandler;
    }

    @Override
    public final void run() {
        // The first argument is always null here; the request and handler are the ones stored at
        // construction.
        DispatchHandler.dispatch(null, this.request, this.handler);
    }
}
