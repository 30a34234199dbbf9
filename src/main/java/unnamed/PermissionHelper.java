package unnamed;

import androidx.annotation.NonNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Runtime permission operations for a single permission: checking it, optionally requesting it,
 * asking whether to show a rationale, and building a settings-page Intent.
 */
public interface PermissionHelper {
    /**
     * 检查权限
     *
     * @param context context
     * @param permission 权限
     * @param requestIfNeeded 是否需要申请权限
     * @return 权限是否已经被授予
     */
    boolean checkPermission(@NonNull Context context,
                            @NonNull String permission,
                            boolean requestIfNeeded);

    /**
     * 检查权限
     *
     * @param context context
     * @param permission 权限
     * @return 权限是否已经被授予
     */
    boolean isPermissionGranted(@NonNull Context context,
                                @NonNull String permission);

    /**
     * @param activity activity
     * @param permission 权限
     * @return 是否应显示申请理由
     */
    boolean shouldShowRationale(@NonNull Activity activity,
                                @NonNull String permission);

    /**
     * @param context context
     * @param permission 权限
     * @return 此权限的设置页面 Intent
     */
    Intent createSettingsIntent(@NonNull Context context, @NonNull String permission);
}
