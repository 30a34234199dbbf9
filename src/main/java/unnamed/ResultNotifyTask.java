/*
 * Extends StatusTask so that deliverResults writes a value taken from owner into a field reached
 * through owner, and then hands that stored value, with a second value from owner, to setResult on
 * every entry of listeners.
 */
package unnamed;

import java.util.ArrayList;

public final class ResultNotifyTask extends StatusTask {

    public final com.google.android.gms.common.api.internal.o owner;
    public final ArrayList listeners;

    public ResultNotifyTask(com.google.android.gms.common.api.internal.o owner, ArrayList listeners) {
        super(owner, null);
        this.owner = owner;
        this.listeners = listeners;
    }

    @Override
    @WorkerThreadOnly
    public final void deliverResults() {
        // The field is written before the loop, so every listener receives the same stored value.
        com.google.android.gms.common.api.internal.o.u(this.owner).z.s = com.google.android.gms.common.api.internal.o.y(this.owner);

        // Each entry is cast to ApiCallbacks.ResultSetter, so an entry of any other type throws
        // ClassCastException partway through the loop.
        int size = this.listeners.size();
        for (int i = 0; i < size; i++) {
            ((ApiCallbacks.ResultSetter) this.listeners.get(i)).setResult(com.google.android.gms.common.api.internal.o.w(this.owner),
                    com.google.android.gms.common.api.internal.o.u(this.owner).z.s);
        }
    }
}
