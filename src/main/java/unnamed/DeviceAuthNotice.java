package unnamed;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.selviro.ai.R;

/**
 * Tells the user that the licence server wants a signed-in user before it authorises this
 * device, and offers the login screen.
 */
public final class DeviceAuthNotice {

    private DeviceAuthNotice() {
    }

    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ysai_tip)
                .setMessage(R.string.ysai_please_log_in)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> Navigator.startLogin(activity))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
