package za.co.obvedor.geolytic.util;

import android.util.Log;

import za.co.obvedor.geolytic.config.Config;

public class Logger2 {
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

    public static  void info(String tag, String info){
        if(Config.debug){
            Log.i(tag, info);
        }
    }
}
