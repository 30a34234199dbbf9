// Stand-in for androidx.viewbinding:viewbinding (not served here): the type that generated view bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
