package za.co.obvedor.geolytic.util;

import android.util.Log;

import za.co.obvedor.geolytic.config.Config;

/**
 * Writes to the Android log while Config.debug is on: log under Config's tag, debug and info
 * under the caller's. log's level is "DEBUG", "INFO", "WARN" or "ERROR"; any other is logged as
 * INFO.
 */
public class Logger {
    private static Logger instance = null;

    private Logger() {
    }

    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void log(String level, String message) {
        if (Config.debug) {
            int priority = "DEBUG".equals(level) ? Log.DEBUG : "WARN".equals(level) ? Log.WARN
                    : "ERROR".equals(level) ? Log.ERROR : Log.INFO;
            Log.println(priority, Config.getTag(), message);
        }
    }

    /**
     * Prints to standard error, not the Android log. Nothing is printed while debug is off.
     */
    public static void logException(Exception e) {
        if (Config.debug) {
            e.printStackTrace();
        }
    }

    /**
     * Callers still build the message strings even when debug is off.
     */
    public static void debug(String tag, String info) {
        if (Config.debug) {
            Log.d(tag, info);
        }
    }

    public static void info(String tag, String info) {
        if (Config.debug) {
            Log.i(tag, info);
        }
    }
}
