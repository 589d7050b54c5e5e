package za.co.obvedor.geolytic.config;

public class Config {
    private static String tag = "EXAMPLE-SDK_ANDROID_SAMPLE";
    /**
     * Public and read by Logger on every call, so changing it switches logging immediately.
     */
    public static boolean debug = true;
    private static int defaultTimeout = 10000;
    public static int maxTimeout = 15000;

    /***
     * get tag
     * @return {@link java.lang.String}
     */
    public static String getTag() {
        return tag;
    }

    /***
     * get default timeout
     * @return default timeout
     */
    public static int getDefaultTimeout() {
        return defaultTimeout;
    }
}
