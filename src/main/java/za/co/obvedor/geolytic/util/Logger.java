package za.co.obvedor.geolytic.util;

import android.util.Log;

import za.co.obvedor.geolytic.config.Config;

/**
 * Writes to the Android log under Config's tag while Config.debug is on. The level is "DEBUG",
 * "INFO", "WARN" or "ERROR"; any other is logged as INFO.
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
}
