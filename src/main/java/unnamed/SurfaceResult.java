/*
 * Immutable value that pairs an int result code with a non-null Surface and exposes them through
 * the a() and b() overrides of h8b.g. It also defines its text form, equality and hashing.
 */
package unnamed;

import android.view.Surface;

public final class SurfaceResult extends h8b.g {
    public final int resultCode;
    public final Surface surface;
    public SurfaceResult(int resultCode, Surface surface) {
        this.resultCode = resultCode;
        // A null surface is rejected here, so equals and hashCode can call methods on surface
        // without null checks.
        if (surface == null) {
            throw new NullPointerException("Null surface");
        } else {
            this.surface = surface;
        }
    }

    @Override
    public int a() {
        return this.resultCode;
    }

    @et7
    @Override
    public Surface b() {
        return this.surface;
    }

    @Override
    public String toString() {
        return "Result{resultCode=" + this.resultCode + ", surface=" + this.surface + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Equality accepts any h8b.g and compares through a() and b(). An instance of another
        // implementation with the same code and surface therefore compares equal.
        if (o instanceof h8b.g) {
            h8b.g that = (h8b.g) o;
            if (this.resultCode == that.a() && this.surface.equals(that.b())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Each field is folded in by multiply-then-XOR starting from 1, so equal code and surface
        // give equal hashes.
        int h = 1;
        h *= 1000003;
        h ^= this.resultCode;
        h *= 1000003;
        h ^= this.surface.hashCode();
        return h;
    }
}
