/*
 * Runtime permissions: checks, and a chained request
 * PermissionUtils.with(activity).permission(..).request((allGranted, grantedList, deniedList) -> ..).
 * The request goes through the activity's result registry (RequestMultiplePermissions), so the
 * system dialog answers it; permissions that are already granted are answered at once.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class PermissionUtils {

    /** Told once the request is answered: whether all were granted, and which were and were not. */
    public interface OnPermissionCallback {
        void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList);
    }

    /**
     * Gives each request its own registry key ("PermissionUtils#0", "PermissionUtils#1", ...), so
     * two requests at once do not overwrite each other's callbacks.
     */
    private static final AtomicInteger NEXT_KEY = new AtomicInteger();

    private PermissionUtils() {
    }

    /** Whether every given permission is granted. */
    public static boolean isGranted(Context context, String... permissions) {
        // With no permissions the loop never runs and the answer is true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermission(Context context, String... permissions) {
        return isGranted(context, permissions);
    }

    public static Request with(ComponentActivity activity) {
        return new Request(activity);
    }

    public static final class Request {
        private final ComponentActivity activity;
        /**
         * The LinkedHashSet drops duplicates and keeps insertion order: permission(A) followed by
         * permissions(A, B) asks for [A, B], each only once.
         */
        private final Set<String> permissions = new LinkedHashSet<>();

        Request(ComponentActivity activity) {
            this.activity = activity;
        }

        public Request permission(String permission) {
            permissions.add(permission);
            return this;
        }

        public Request permissions(String... permissions) {
            this.permissions.addAll(Arrays.asList(permissions));
            return this;
        }

        public Request permissions(List<String> permissions) {
            this.permissions.addAll(permissions);
            return this;
        }

        public void request(OnPermissionCallback callback) {
            // A snapshot taken here is both launched and used to build the result lists, so
            // permissions added after this call do not count.
            String[] asked = permissions.toArray(new String[0]);
            // The one-element array lets the callback reach the launcher, which exists only once
            // register has returned.
            ActivityResultLauncher<String[]>[] holder = new ActivityResultLauncher[1];
            // This register overload has no lifecycle owner, so the launcher stays registered
            // until unregister is called; the callback does that after the first answer. It can
            // therefore be called at any point, not only before the activity starts.
            holder[0] = activity.getActivityResultRegistry().register(
                    "PermissionUtils#" + NEXT_KEY.getAndIncrement(),
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // The check guards the callback against running before the launcher has
                        // been stored in holder[0].
                        if (holder[0] != null) {
                            holder[0].unregister();
                        }
                        deliver(asked, result, callback);
                    });
            holder[0].launch(asked);
        }

        private void deliver(String[] asked, Map<String, Boolean> result, OnPermissionCallback callback) {
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            for (String permission : asked) {
                Boolean answer = result.get(permission);
                // A permission missing from the result map is decided by its current grant state,
                // so every asked permission lands in exactly one of the two lists.
                if (answer != null ? answer : isGranted(activity, permission)) {
                    granted.add(permission);
                } else {
                    denied.add(permission);
                }
            }
            if (callback != null) {
                // allGranted is true exactly when nothing was denied; an empty request therefore
                // reports true with two empty lists.
                callback.onResult(denied.isEmpty(), granted, denied);
            }
        }
    }
}
