package unnamed;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A {@link javax.inject.Provider Provider} of {@code Lazy} wrappers around a delegate provider.
 */
public final class LazyProvider<T> implements Provider<Lazy<T>> {
    public final Provider<T> delegate;

    public LazyProvider(Provider<T> delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns a new lazy provider that delegates to {@code delegate} to provide values under the
     * hood.
     */
    public static <T> Provider<Lazy<T>> create(Provider<T> delegate) {
        // The delegate passes through Preconditions.checkNotNull before it is stored.
        return new LazyProvider<>(Preconditions.checkNotNull(delegate));
    }

    @Override
    public Lazy<T> get() {
        // Nothing is cached in this class; every get() goes through DoubleCheck.lazy.
        return DoubleCheck.lazy(delegate);
    }
}
