/*
 * Runs a caller block against a SharedPreferences editor and saves the changes, either with
 * commit, which writes synchronously, or with apply, which writes asynchronously.
 */
package unnamed;

import androidx.annotation.NonNull;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

public final class SharedPreferencesKt {

    /**
     * commit blocks the calling thread until the write finishes, which is why the lint warning is
     * suppressed.
     */
    @SuppressLint("ApplySharedPref")
    public static final void edit(@NonNull SharedPreferences sharedPreferences,
                         boolean commit,
                         @NonNull Function1<? super SharedPreferences.Editor, Unit> block) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        block.invoke(editor);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    // bit 0 of the mask set means commit was left out and defaults to false
    public static void edit$default(SharedPreferences sharedPreferences, boolean commit, Function1 block, int n, Object object) {
        boolean bl = false;
        if ((n & 1) != 0) {
            commit = bl;
        }
        // Repeats edit's body instead of calling it; the last parameter is never read.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        block.invoke(editor);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

}
