/*
 * Exposes the boolean held in a ValueCell as an Observable: reads go to the cell, observers are
 * wrapped and registered with MainDispatcher.INSTANCE, and clear stores null.
 */
package unnamed;

public final class ValueObservable extends Observable {

    public final ValueCell state = new ValueCell<>();

    @Override
    public final boolean getValue() {
        return state.getValue();
    }

    @Override
    public final Observable observe(@NonNull2 Observer observer) {
        BooleanObserver downstream = new BooleanObserver(this, observer);
        state.observe(MainDispatcher.INSTANCE, downstream);
        return this;
    }

    public final void clear() {
        state.setValue(null);
    }
}
