package unnamed;

import javax.inject.Provider;

/**
 * A {@link javax.inject.Provider Provider} of {@code sb6} wrappers around a delegate provider.
 */
public final class LazyProvider<T> implements Provider<sb6<T>> {
    public final Provider<T> delegate;

    public LazyProvider(Provider<T> delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns a new lazy provider that delegates to {@code delegate} to provide values under the
     * hood.
     */
    public static <T> Provider<sb6<T>> create(Provider<T> delegate) {
        // The delegate passes through bv8.b before it is stored.
        return new LazyProvider<>(bv8.b(delegate));
    }

    @Override
    public sb6<T> get() {
        // Nothing is cached in this class; every get() goes through s63.a.
        return s63.a(delegate);
    }
}
