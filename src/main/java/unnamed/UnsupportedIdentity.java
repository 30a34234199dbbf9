/*
 * Implements ts.d.c, but equality and hashing both throw NullPointerException, so instances cannot
 * be compared or hashed.
 */
package unnamed;

public final class UnsupportedIdentity implements ts.d.c {
    // Always throws.
    @Override
    public final boolean equals(@Nullable2 Object other) {
        throw null;
    }

    // Always throws.
    @Override
    public final int hashCode() {
        throw null;
    }
}
