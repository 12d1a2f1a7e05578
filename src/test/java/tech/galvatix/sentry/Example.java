/*
 * Runs the library the way an app would at its start: it installs a default handler that prints,
 * sets up CrashManager with the DSN from sentry.dsn or a localhost default, sends one error
 * message, then crashes a worker thread so the crash is reported and handed on.
 */
package tech.galvatix.sentry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it at its start, run under Robolectric beside stubs/SentryServer.java:
 * mvn test -Dtest=Example [-Dsentry.dsn=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Stands for Android's own default handler, which would end the app.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("The app ends: " + e));

        CrashManager crashManager = new CrashManager();
        // The pack is this class's package, so the worker lambda's frame falls inside it and the
        // crash is reported.
        crashManager.createSentryClient(RuntimeEnvironment.getApplication(),
                System.getProperty("sentry.dsn", "http://key@localhost:8000/1"), Example.class.getPackage().getName());
        System.out.println("Sent error message " + crashManager.sendErrorMessage("Something went wrong"));

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("Example crash");
        });
        worker.start();
        worker.join();
        Thread.sleep(3000); // a moment for the sender before the run ends
    }
}
