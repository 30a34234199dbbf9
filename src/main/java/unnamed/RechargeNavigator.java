package unnamed;

import android.content.Context;
import android.content.Intent;

import com.selviro.ai.ui.WebMsUsagePayActivity;

/**
 * Opens the usage top-up page (WebMsUsagePayActivity on its PAY_URL) when a feature's usage is
 * used up.
 */
public final class RechargeNavigator {

    private RechargeNavigator() {
    }

    public static void openRecharge(Context context) {
        Intent intent = new Intent(context, WebMsUsagePayActivity.class);
        intent.putExtra("url", WebMsUsagePayActivity.PAY_URL);
        intent.putExtra("is_day_and_night", true);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
