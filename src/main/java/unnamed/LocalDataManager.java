package unnamed;

import android.content.Context;

import java.io.File;

/**
 * The module's local data: makes sure the folder for recorded audio (Constants.AUDIO_DIR under the
 * app's files folder) exists before any feature writes to it.
 */
public class LocalDataManager {

    public static final String TAG = "LocalDataManager";

    private static final LocalDataManager INSTANCE = new LocalDataManager();

    public static LocalDataManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        Context context = AppContextProvider.getContext();
        if (context == null) {
            Logger.e(TAG, "init: no context");
            return;
        }
        File audioDir = new File(context.getFilesDir(), Constants.AUDIO_DIR);
        if (!audioDir.isDirectory() && !audioDir.mkdirs()) {
            Logger.e(TAG, "cannot create " + audioDir);
        }
    }
}
