/*
 * Implements ts.d.c, but equality and hashing both throw NullPointerException, so instances cannot
 * be compared or hashed.
 */
package unnamed;

import androidx.annotation.Nullable;

public final class UnsupportedIdentity implements ts.d.c {
    // Always throws.
    @Override
    public final boolean equals(@Nullable Object other) {
        throw null;
    }

    // Always throws.
    @Override
    public final int hashCode() {
        throw null;
    }
}
