package za.co.obvedor.geolytic;

import android.content.Context;

/**
 * Holds the context that TrackingService sets, for the utilities that have none of their own.
 */
public class AppConfig {
    private static AppConfig instance = null;
    private Context context;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    void setContext(Context context) {
        this.context = context;
    }
}
