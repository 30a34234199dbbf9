/*
 * Wraps a BasePendingResult and passes every OptionalPendingResult operation straight through to it,
 * adding only casts to R and one readiness check. The wrapper keeps no state of its own beyond the
 * delegate, so all results, callbacks and cancellation live in that one object.
 */
package unnamed;

import androidx.annotation.NonNull;
import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.ResultTransform;
import com.google.android.gms.common.api.TransformedResult;

import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.concurrent.TimeUnit;

/**
 * 委托模式的 OptionalPendingResult 实现
 * <p>
 * 类定义分析：
 * - 公开类，参数化类型 R（必须继承 Result），不可继承（final）
 * - 继承自 OptionalPendingResult<R>，委托给 BasePendingResult
 * <p>
 * 用途：
 * - 支持异步结果回调、阻塞等待、链式转换
 */
@KeepForSdk
public final class DelegatingPendingResult<R extends Result> extends OptionalPendingResult<R> {

    public final BasePendingResult delegate;

    public DelegatingPendingResult(@NonNull final PendingResult gmsClient) {
        // The cast throws ClassCastException when the given PendingResult is not a BasePendingResult,
        // so only such objects can be wrapped.
        this.delegate = (BasePendingResult) gmsClient;
    }

    /**
     * 委托：注册回调
     */
    @Override
    public final void addStatusListener(@NonNull final PendingResult.StatusListener resultCallback) {
        this.delegate.addStatusListener(resultCallback);
    }

    @Override
    @NonNull
    public final R await() {
        // The cast to R is unchecked because of erasure, so a wrong result type surfaces as a
        // ClassCastException at the caller, not here.
        return (R) this.delegate.await();
    }

    @Override
    @NonNull
    /**
     * 委托：阻塞等待结果
     * @return 最终结果（R 类型）
     */
    public final R await(final long n, @NonNull final TimeUnit timeUnit) {
        return (R) this.delegate.await(n, timeUnit);
    }

    /**
     * 委托：取消操作
     */
    @Override
    public final void cancel() {
        this.delegate.cancel();
    }

    /**
     * 检查任务是否被取消
     * @return 如果已取消返回 true，否则返回 false
     */
    @Override
    public final boolean isCanceled() {
        return this.delegate.isCanceled();
    }

    /**
     * 设置结果监听器
     */
    @Override
    public final void setResultCallback(@NonNull final ResultCallback<? super R> resultListener) {
        this.delegate.setResultCallback(resultListener);
    }

    /**
     * 设置结果监听器（带超时）
     */
    @Override
    public final void setResultCallback(@NonNull final ResultCallback<? super R> resultListener, final long n, @NonNull final TimeUnit timeUnit) {
        this.delegate.setResultCallback(resultListener, n, timeUnit);
    }

    @Override
    @NonNull
    /**
     * 委托：对结果进行链式转换
     */
    public final <S extends Result> TransformedResult<S> then(@NonNull final ResultTransform<? super R, ? extends S> resultTransform) {
        return this.delegate.then(resultTransform);
    }

    /**
     * 委托：获取同步结果
     */
    @Override
    @NonNull
    public final R get() {
        // getResult never blocks on an unfinished result: it needs delegate.isReady() to be true, the
        // same test isReady returns, and throws IllegalStateException otherwise.
        if (!this.delegate.isReady()) {throw new IllegalStateException("Result is not available. Check that isDone() " + "returns true before calling get().");
        }
        // Once ready, the value is fetched through the same two-argument call as the timed await,
        // with a zero millisecond timeout.
        return (R) this.delegate.await(0L, TimeUnit.MILLISECONDS);
    }

    /**
     * @return boolean 结果已就绪返回 true，否则返回 false
     */
    @Override
    public final boolean isDone() {
        // A true answer here is the precondition for getResult.
        return this.delegate.isReady();
    }
}
