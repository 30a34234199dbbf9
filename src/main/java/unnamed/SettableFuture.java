/*
 * Future whose result is supplied from outside: create returns an empty instance, and set,
 * setException or setFuture complete it by delegating to AbstractFuture.
 */
package unnamed;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.work.impl.utils.futures.AbstractFuture;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * {@link ListenableFuture} 不执行任何异步操作的简单子类。
 * 通过调用 {@code set}、{@code setException} 或 {@code setFuture} 显式设置结果。
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public final class SettableFuture<V> extends AbstractFuture<V> {

    /**
     * 创建一个 {@code SettableFuture}。
     */
    public static <V> SettableFuture<V> create() {
        return new SettableFuture<V>();
    }

    @Override
    public boolean set(@Nullable V value) {
        // Returns false if the future is already completed or cancelled, so only the first
        // completion takes effect.
        return super.set(value);
    }

    @Override
    public boolean setException(Throwable throwable) {
        return super.setException(throwable);
    }

    @Override
    public boolean setFuture(ListenableFuture<? extends V> future) {
        // Completes this future with the outcome of the given future once that one finishes.
        return super.setFuture(future);
    }
}
