package unnamed;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code that has none at hand. setContext is called where the
 * program starts (FeatureAi.init); it also lets ActivityStackManager see every activity.
 */
public final class AppContextProvider {

    private static Context context;

    private AppContextProvider() {
    }

    public static void setContext(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
        if (context instanceof Application) {
            ActivityStackManager.getInstance().register((Application) context);
        }
    }

    public static Context getContext() {
        return context;
    }
}
