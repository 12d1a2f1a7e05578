/*
 * Reports an uncaught throwable to the Sentry client as a FATAL event, then passes it to the
 * handler that was installed before, so the earlier crash behaviour still runs.
 */
package tech.galvatix.sentry;

import io.sentry.core.SentryClient;
import io.sentry.core.SentryEvent;
import io.sentry.core.SentryLevel;

class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final SentryClient client;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    CrashExceptionHandler(final SentryClient client, final Thread.UncaughtExceptionHandler defaultHandler) {
        this.client = client;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        SentryEvent event = new SentryEvent(e);
        event.setLevel(SentryLevel.FATAL);
        client.captureEvent(event);

        defaultHandler.uncaughtException(t, e);
        // After one report, the earlier handler becomes the process default again, so later
        // uncaught throwables are not reported.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }
}
