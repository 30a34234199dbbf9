/*
 * Checks a permission for a caller in two stages: first the Context runtime check, then, when the
 * permission maps to an app-op, an app-op check against a package of the caller's UID. checkSelf,
 * checkExternal and checkCurrentProcess differ only in the pid, uid and package they pass to
 * checkPermission. Each returns GRANTED, DENIED or DENIED_BY_APP_OP.
 */
package unnamed;

import android.content.Context;
import android.os.Binder;
import android.os.Process;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class PermissionChecker {
    public static final int GRANTED = 0;
    public static final int DENIED = -1;
    public static final int DENIED_BY_APP_OP = -2;

    @Retention(RetentionPolicy.SOURCE)
    @Restricted(Restricted.Scope.LIBRARY_GROUP_PREFIX)
    public @interface LibraryGroupPrefix {
    }

    public static int checkSelf(@NonNull2 Context context, @NonNull2 String permission) {
        // Only a call from this same process passes this app's package; otherwise null makes
        // checkPermission pick a package from the caller's UID.
        String pkgName = Binder.getCallingPid() == Process.myPid() ? context.getPackageName() : null;
        return checkPermission(context, permission, Binder.getCallingPid(), Binder.getCallingUid(), pkgName);
    }

    public static int checkExternal(@NonNull2 Context context, @NonNull2 String permission, @Nullable2 String packageName) {
        // Returns DENIED whenever the calling pid is this process's own, so in-process calls never
        // pass here.
        if (Binder.getCallingPid() == Process.myPid()) {
            return DENIED;
        }
        return checkPermission(context, permission, Binder.getCallingPid(), Binder.getCallingUid(), packageName);
    }

    public static int checkPermission(@NonNull2 Context context, @NonNull2 String permission, int pid, int uid, @Nullable2 String packageName) {
        int op;
        if (context.checkPermission(permission, pid, uid) == -1) {
            return DENIED;
        }
        String op2 = AppOpsHelper.permissionToOp(permission);
        // No app-op is linked to this permission, so the runtime check alone decides.
        if (op2 == null) {
            return GRANTED;
        }
        if (packageName == null) {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return DENIED;
            }
            // Uses the first package registered for the UID; a null or empty list has already
            // denied.
            packageName = packagesForUid[0];
        }
        int myUid = Process.myUid();
        String selfPackageName = context.getPackageName();
        // A caller with this app's UID and package takes checkOrNoteProxyOp; any other caller goes
        // through noteProxyOpNoThrow.
        if (myUid == uid && ObjectsHelper.equals(selfPackageName, packageName)) {
            op = AppOpsHelper.checkOrNoteProxyOp(context, uid, op2, packageName);
        } else {
            op = AppOpsHelper.noteProxyOpNoThrow(context, op2, packageName);
        }
        if (op == 0) {
            return GRANTED;
        }
        return DENIED_BY_APP_OP;
    }

    public static int checkCurrentProcess(@NonNull2 Context context, @NonNull2 String permission) {
        return checkPermission(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }
}
