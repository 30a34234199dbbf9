package unnamed;

import android.content.Context;

/**
 * Which cloud server the module's services talk to: init resolves the server type from the
 * settings (the automatic type by region) once the settings are loaded.
 */
public class AppServiceManager {

    public static final String TAG = "AppServiceManager";

    private static final AppServiceManager INSTANCE = new AppServiceManager();

    private int serverType;

    public static AppServiceManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        serverType = AppSettings.getInstance().getResolvedServerType();
        Logger.i(TAG, "server type " + serverType);
    }
}
