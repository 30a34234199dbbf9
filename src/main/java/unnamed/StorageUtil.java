/*
 * Reports the external storage state for a path by delegating to
 * Environment.getExternalStorageState through a nested API 21 holder class.
 */
package unnamed;

import androidx.annotation.DoNotInline;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import android.os.Environment;

import java.io.File;

public final class StorageUtil {
    @Deprecated
    public static final String UNKNOWN_STATE = "unknown";

    @NonNull
    public static String getStorageState(@NonNull File path) {
        return Api21Storage.getStorageState(path);
    }

    @RequiresApi(21)
    public static class Api21Storage {
        /**
         * DoNotInline keeps R8 from inlining this call into getStorageState.
         */
        @DoNotInline
        public static String getStorageState(File path) {
            return Environment.getExternalStorageState(path);
        }
    }
}
