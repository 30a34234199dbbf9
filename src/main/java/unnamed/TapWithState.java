/*
 * Lets a TapHandler observe a source's signals without changing them. The handler's state is
 * created once in the constructor and is shared by every subscription. Each subscription gets its
 * own listener, which runs beforeSubscribe and may add to the subscriber's context before a tap
 * subscriber is returned. A failure in any of these setup steps is sent to the subscriber as an
 * error, and null is returned.
 */
package unnamed;

public final class TapWithState<T, STATE> extends SourceOperator<T, T> {

  public final TapHandler<T, STATE> tapHandler;

  public final STATE state;

  public TapWithState(ProcessorBase<? extends T> source, TapHandler<T, STATE> tapHandler) {
    super(source);
    this.tapHandler = tapHandler;
    this.state = tapHandler.initState(source);
  }

  @Override
  @SuppressWarnings("unchecked")
  public ContextSubscriber<? super T> subscribeOrReturn(ContextSubscriber<? super T> actual)
      throws Throwable {
    TapListener<T> signalListener;
    try {
      signalListener = tapHandler.createListener(source, actual.currentContext().readOnly(), state);
    } catch (Throwable e) {
      SubscriberErrors.signalError(actual, e);
      return null;
    }

    if (PropagationSupport.isEnabled()) {
      signalListener = PropagationListeners.restoring(signalListener, () -> actual.currentContext());
    }

    Throwable subscribeThrowable = null;
    try {
      signalListener.beforeSubscribe();
    } catch (Throwable e) {
      subscribeThrowable = e;
    }

    ContextMap augmentedContext;
    if (subscribeThrowable != null) {
      signalListener.handleListenerError(subscribeThrowable);
      SubscriberErrors.signalError(actual, subscribeThrowable);
      return null;
    } else {
      try {
        augmentedContext = signalListener.addToContext(actual.currentContext());
      } catch (Throwable t) {
        // The failure is wrapped so the error names the step that failed, with the original as its
        // cause.
        Throwable target = new IllegalStateException("Unable to augment tap Context at subscription via addToContext", t);
        signalListener.handleListenerError(target);
        SubscriberErrors.signalError(actual, target);
        return null;
      }
    }

    // The conditional variant keeps the downstream's ConditionalSubscriber interface visible.
    if (actual instanceof FusionSupport.ConditionalSubscriber) {
      return new TapSubscribers.ConditionalTapSubscriber<>(
          (FusionSupport.ConditionalSubscriber<T>) actual,
          signalListener,
          augmentedContext);
    }

    return new TapSubscribers.TapSubscriber<>(actual, signalListener, augmentedContext);
  }

  @Override
  @NullableValue
  public Object scanUnsafe(ScanSupport.Key key) {
    if (key == ScanSupport.Key.PREFETCH) {
      return -1;
    }

    if (key == ScanSupport.Key.RUN_STYLE) {
      return ScanSupport.Key.RunStyle.SYNC;
    }

    return super.scanUnsafe(key);
  }
}
