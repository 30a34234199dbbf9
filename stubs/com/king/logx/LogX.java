// Stand-in for com.king.logx.LogX (jenly1314 logx, not served here): debug logging through android.util.Log.
package com.king.logx;

import android.util.Log;

public final class LogX {
    public static final String TAG = "LogX";

    private LogX() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
