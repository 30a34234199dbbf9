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

    /**
     * Resolves the server again after a settings or licence change and picks the engine family
     * anew; callback runs when that is done.
     */
    public void reinitialize(Runnable callback) {
        serverType = AppSettings.getInstance().getResolvedServerType();
        AiEngineManager.getInstance().init();
        Logger.i(TAG, "reinitialized, server type " + serverType);
        if (callback != null) {
            callback.run();
        }
    }
}
