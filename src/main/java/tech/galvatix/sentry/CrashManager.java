/*
 * Sets up a Sentry client for Android, with its event cache in the app's cache directory, and
 * reports messages and crashes through it. createSentryClient builds the options, some of them
 * from library classes created by reflection. It installs a filter that keeps only exception
 * events with a stack frame from a given package and writes each kept event to disk as JSON. It
 * then sends and deletes whatever files the cache already holds, and finally installs the crash
 * handler. sendErrorMessage works only after createSentryClient has set the client.
 */
package tech.galvatix.sentry;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import io.sentry.android.core.BuildInfoProvider;
import io.sentry.android.core.IBuildInfoProvider;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.core.EnvelopeReader;
import io.sentry.core.EventProcessor;
import io.sentry.core.IEnvelopeReader;
import io.sentry.core.ILogger;
import io.sentry.core.ISerializer;
import io.sentry.core.SentryClient;
import io.sentry.core.SentryEvent;
import io.sentry.core.SentryLevel;
import io.sentry.core.SentryOptions;
import io.sentry.core.protocol.SentryException;
import io.sentry.core.protocol.SentryId;
import io.sentry.core.protocol.SentryStackFrame;
import io.sentry.core.transport.ITransportGate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

public class CrashManager {

    private static final String TAG = "SentryManager";

    /**
     * Null until createSentryClient reaches the client's construction; both sendErrorMessage and
     * the crash handler use this one client.
     */
    private SentryClient sentryClient;

    /**
     * Sends the text at ERROR level and returns the new event id as a string; before
     * createSentryClient, the null client throws NullPointerException.
     */
    public String sendErrorMessage(String message) throws NullPointerException {
        SentryId sentryId = sentryClient.captureMessage(message, SentryLevel.ERROR);
        return sentryId.toString();
    }

    public void createSentryClient(Context context, String dsn, final String pack) throws Exception {
        final SentryAndroidOptions sentryOptions = new SentryAndroidOptions();
        final Gson gson = new Gson();
        final File cacheDir = new File(context.getCacheDir(), "UmaSentry");
        // The result is ignored, since mkdirs also returns false when the directory already
        // exists.
        cacheDir.mkdirs();
        sentryOptions.setSerializer(createSerializerInstance());
        sentryOptions.setTransportGate(createTransportInstance(context));
        sentryOptions.setDebug(true);
        sentryOptions.setLogger(createLoggerInstance());
        // Exception events are kept (and cached to disk) only if a stack frame belongs to the given package
        sentryOptions.setBeforeSend(new SentryOptions.BeforeSendCallback() {
            @Override
            public SentryEvent execute(SentryEvent event, Object hint) {
                // Events with no exceptions, such as messages from sendErrorMessage, pass through
                // unfiltered and are never written to the cache.
                List<SentryException> exceptions = event.getExceptions();
                if (exceptions == null) {
                    return event;
                }
                for (SentryException e : exceptions) {
                    List<SentryStackFrame> frames = e.getStacktrace().getFrames();
                    for (SentryStackFrame f : frames) {
                        String module = f.getModule();
                        // This is a substring test, so with pack "com.app" a module
                        // "com.app.ui.Main" matches, and so does "com.apple.x".
                        if (module.contains(pack)) {
                            try {
                                // If the write fails, the event is still returned and therefore
                                // still sent.
                                saveEvent(gson, event, cacheDir);
                                return event;
                            } catch (Exception ignored) {
                                return event;
                            }
                        }
                    }
                }
                // Returning null drops the event, because no frame in any of its exceptions named
                // pack.
                return null;
            }
        });
        sentryOptions.setDsn(dsn);
        // This is the same directory saveEvent writes to, so sendCachedExceptions reads those
        // files back through getCacheDirPath.
        sentryOptions.setCacheDirPath(cacheDir.getAbsolutePath());
        EventProcessor eventProcessor = createEventProcessorInstance(context, sentryOptions);
        sentryOptions.addEventProcessor(eventProcessor);
        // The client has to exist before the cache is replayed, because the replay captures each
        // event through it.
        sentryClient = new SentryClient(sentryOptions, null);
        sendCachedExceptions(gson, sentryOptions, sentryClient);
        // The handler is installed last, so a failure earlier in setup leaves the previous default
        // handler untouched.
        setupExceptionHandler(sentryClient);
    }

    /**
     * Each event goes to a file named by its event id, so a second event with the same id
     * overwrites the first; the bytes use the platform default charset.
     */
    private void saveEvent(Gson gson, SentryEvent event, File cacheDir) throws Exception {
        String json = gson.toJson(event);
        File file = new File(cacheDir, event.getEventId().toString());
        try(FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(json.getBytes());
        }
    }

    // The Android Sentry classes below are not publicly constructible, so they are created via reflection
    private ITransportGate createTransportInstance(Context context) throws Exception {
        final ClassLoader classLoader = CrashManager.class.getClassLoader();
        final String className = "io.sentry.android.core.AndroidTransportGate";
        final Class<?> customClass = classLoader.loadClass(className);
        // Looks up the (Context, ILogger) constructor even when it is not public; setAccessible
        // lets newInstance call it.
        final Constructor<?> constructor = customClass.getDeclaredConstructor(Context.class, ILogger.class);
        constructor.setAccessible(true);
        final ILogger logger = createLoggerInstance();
        return (ITransportGate) constructor.newInstance(context, logger);
    }

    private void setupExceptionHandler(SentryClient client) {
        final Thread.UncaughtExceptionHandler defaultHandler  = Thread.getDefaultUncaughtExceptionHandler();
        // The type check stops a second createSentryClient call from wrapping one
        // CrashExceptionHandler in another, which would report each crash twice.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CrashExceptionHandler(client, defaultHandler));
    }

    private void sendCachedExceptions(Gson gson, SentryAndroidOptions options, SentryClient client) throws Exception {
        String cacheDirPath = options.getCacheDirPath();
        File file = new File(cacheDirPath);
        File[] files = file.listFiles();
        // Every file is sent before any is deleted; an exception while reading ends the method and
        // leaves all files in place.
        for (File f : files) {
            String json = readStringFromFile(f);
            SentryEvent event = getSentryEvent(gson, json);
            // A file Gson can't read is not sent, and is deleted with the rest.
            if (event != null) client.captureEvent(event);
        }

        for (File f : files) {
            f.delete();
        }
    }

    private String readStringFromFile(File file) throws Exception {
        FileInputStream fin = new FileInputStream(file);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    /**
     * Reads line by line and appends a newline after each line, so CRLF endings become LF and text
     * without a final newline gains one; it decodes with the default charset and closes the
     * stream.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    private SentryEvent getSentryEvent(Gson gson, String json) {
        SentryEvent event = null;
        try {
            // Returns null instead of throwing when Gson can't parse the JSON, which
            // sendCachedExceptions uses to skip that file.
            event = gson.fromJson(json, SentryEvent.class);
        } catch (Exception ignored) {
        }
        return event;
    }

    private EventProcessor createEventProcessorInstance(Context context, SentryOptions options) throws Exception {
        final ClassLoader classLoader = CrashManager.class.getClassLoader();
        final String className = "io.sentry.android.core.DefaultAndroidEventProcessor";
        final Class customClass = classLoader.loadClass(className);
        printConstructors(customClass);
        // Needs a constructor taking exactly Context, SentryOptions and IBuildInfoProvider; if
        // there is none, NoSuchMethodException propagates out of createSentryClient.
        final Constructor constructor = customClass.getDeclaredConstructor(Context.class, SentryOptions.class, IBuildInfoProvider.class);
        constructor.setAccessible(true);
        final IBuildInfoProvider provider = new BuildInfoProvider();
        return (EventProcessor) constructor.newInstance(context, options, provider);
    }

    private ISerializer createSerializerInstance() throws Exception {
        final ClassLoader classLoader = CrashManager.class.getClassLoader();
        final String className = "io.sentry.core.GsonSerializer";
        final Class customClass = classLoader.loadClass(className);
        printConstructors(customClass);
        // The serializer is given its own new logger and a new EnvelopeReader.
        final Constructor constructor = customClass.getDeclaredConstructor(ILogger.class, IEnvelopeReader.class);
        constructor.setAccessible(true);
        final ILogger logger = createLoggerInstance();
        return (ISerializer) constructor.newInstance(logger, new EnvelopeReader());
    }

    /**
     * Every call creates a fresh logger, so the options, transport gate and serializer each hold a
     * separate instance.
     */
    private ILogger createLoggerInstance() throws Exception {
        final String className = "io.sentry.android.core.AndroidLogger";
        final Class<?> customClass = CrashManager.class.getClassLoader()
                .loadClass(className);
        final Constructor<?> constructor = customClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        return (ILogger) constructor.newInstance();
    }

    private void printConstructors(Class clazz) {
        // getConstructors returns only public constructors, so a class whose constructors are all
        // non-public logs an empty array.
        Constructor[] constructors = clazz.getConstructors();
        if (constructors != null) Log.d(TAG, Arrays.toString(constructors));
    }
}
