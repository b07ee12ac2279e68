/*
 * Filters log output by a static level. The level is loaded from persisted settings by init and
 * updated by configure from a server answer.
 */
package co.solvania.proximity;

import android.content.Context;
import android.util.Log;

/**
 * Logs to android.util.Log at the level that the server settings configure.
 */
final class Logger {

    private static final String TAG = "Proximity";
    /** Above {@link Log#ASSERT}: nothing is logged. */
    private static final int LEVEL_OFF = Log.ASSERT + 1;

    private static int level = Log.DEBUG;
    private static boolean debugMessages = false;

    private Logger() {
    }

    /**
     * Loads the log level and debug-messages flag stored from the last server settings.
     */
    static void init(Context context) {
        ProximitySettings settings = ProximitySettings.getInstance(context);
        level = toLevel(settings.getLogLevel());
        debugMessages = settings.isDebugMessages();
    }

    /**
     * Applies the log level and debug-messages flag of new server settings.
     */
    static void configure(Context context, RemoteSettingsResponse response) {
        // Only the fields the server sent are applied; configure does not persist them, which
        // ProximitySettings.update does.
        if (response.getLogLevel() != null) {
            level = toLevel(response.getLogLevel());
        }
        if (response.getDebugMessages() != null) {
            debugMessages = response.getDebugMessages();
        }
    }

    /** @return true when debug messages are also shown to the user */
    static boolean isDebugMessages() {
        return debugMessages;
    }

    private static int toLevel(String name) {
        // Matching ignores case. A null or unknown name falls through to DEBUG, because
        // equalsIgnoreCase(null) is false.
        if ("warn".equalsIgnoreCase(name)) {
            return Log.WARN;
        } else if ("error".equalsIgnoreCase(name)) {
            return Log.ERROR;
        } else if ("off".equalsIgnoreCase(name)) {
            return LEVEL_OFF;
        }
        return Log.DEBUG;
    }

    static void debug(String message) {
        debug(message, null);
    }

    static void debug(String message, Throwable throwable) {
        // Example: with level WARN (5), a debug message fails 5 <= 3 and is skipped, while warn
        // passes 5 <= 5.
        if (level <= Log.DEBUG) {
            Log.d(TAG, message, throwable);
        }
    }

    static void warn(String message) {
        warn(message, null);
    }

    static void warn(String message, Throwable throwable) {
        if (level <= Log.WARN) {
            Log.w(TAG, message, throwable);
        }
    }

    static void error(String message) {
        error(message, null);
    }

    static void error(String message, Throwable throwable) {
        if (level <= Log.ERROR) {
            Log.e(TAG, message, throwable);
        }
    }
}
