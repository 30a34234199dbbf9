/*
 * Wraps a BasePendingResult and passes every PendingResult operation straight through to it,
 * adding only casts to R and one readiness check. The wrapper keeps no state of its own beyond the
 * delegate, so all results, callbacks and cancellation live in that one object.
 */
package unnamed;

import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.concurrent.TimeUnit;

/**
 * 委托模式的 PendingResult 实现
 * <p>
 * 类定义分析：
 * - 公开类，参数化类型 R（必须继承 Result），不可继承（final）
 * - 继承自 PendingResult<R>，委托给 BasePendingResult
 * <p>
 * 用途：
 * - 支持异步结果回调、阻塞等待、链式转换
 */
@SdkApi
public final class DelegatingPendingResult<R extends Result> extends PendingResult<R> {

    public final BasePendingResult delegate;

    public DelegatingPendingResult(@NonNull2 final ApiClient gmsClient) {
        // The cast throws ClassCastException when the given ApiClient is not a BasePendingResult,
        // so only such objects can be wrapped.
        this.delegate = (BasePendingResult) gmsClient;
    }

    /**
     * 委托：注册回调
     */
    @Override
    public final void addCallback(@NonNull2 final ApiClient.ResultCallback resultCallback) {
        this.delegate.c(resultCallback);
    }

    @Override
    @NonNull2
    public final R await() {
        // The cast to R is unchecked because of erasure, so a wrong result type surfaces as a
        // ClassCastException at the caller, not here.
        return (R) this.delegate.d();
    }

    @Override
    @NonNull2
    /**
     * 委托：阻塞等待结果
     * @return 最终结果（R 类型）
     */
    public final R await(final long n, @NonNull2 final TimeUnit timeUnit) {
        return (R) this.delegate.e(n, timeUnit);
    }

    /**
     * 委托：取消操作
     */
    @Override
    public final void cancel() {
        this.delegate.f();
    }

    /**
     * 检查任务是否被取消
     * @return 如果已取消返回 true，否则返回 false
     */
    @Override
    public final boolean isCanceled() {
        return this.delegate.g();
    }

    /**
     * 设置结果监听器
     */
    @Override
    public final void setResultCallback(@NonNull2 final ResultListener2<? super R> resultListener) {
        this.delegate.h(resultListener);
    }

    /**
     * 设置结果监听器（带超时）
     */
    @Override
    public final void setResultCallback(@NonNull2 final ResultListener2<? super R> resultListener, final long n, @NonNull2 final TimeUnit timeUnit) {
        this.delegate.i(resultListener, n, timeUnit);
    }

    @Override
    @NonNull2
    /**
     * 委托：对结果进行链式转换
     */
    public final <S extends Result> ResultPendingChain<S> then(@NonNull2 final ResultTransform<? super R, ? extends S> resultTransform) {
        return this.delegate.j(resultTransform);
    }

    /**
     * 委托：获取同步结果
     */
    @Override
    @NonNull2
    public final R getResult() {
        // getResult never blocks on an unfinished result: it needs delegate.m() to be true, the
        // same test isReady returns, and throws IllegalStateException otherwise.
        if (!this.delegate.m()) {throw new IllegalStateException("Result is not available. Check that isDone() " + "returns true before calling get().");
        }
        // Once ready, the value is fetched through the same two-argument call as the timed await,
        // with a zero millisecond timeout.
        return (R) this.delegate.e(0L, TimeUnit.MILLISECONDS);
    }

    /**
     * @return boolean 结果已就绪返回 true，否则返回 false
     */
    @Override
    public final boolean isReady() {
        // A true answer here is the precondition for getResult.
        return this.delegate.m();
    }
}
