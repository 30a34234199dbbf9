package unnamed;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import javax.annotation.Nullable;

/**
 * Adapts a {@link b31} with response type {@code R} into the type of {@code T}. Instances are
 * created by {@linkplain Factory a factory}.
 */
public interface CallAdapter<R, T> {
  /**
   * Returns the value type that this adapter uses when converting the response body.
   */
  Type responseType();

  /**
   * Returns an instance of {@code T} which delegates to {@code call}.
   */
  T adapt(b31<R> call);

  /**
   * Creates {@link CallAdapter} instances based on a return type.
   */
  abstract class Factory {
    /**
     * Returns a call adapter for {@code returnType}, or null if it cannot be handled by this
     * factory.
     */
    public abstract @Nullable
    CallAdapter<?, ?> get(Type returnType, Annotation[] annotations,
                          nw9 retrofit);

    /**
     * Returns the bound of the generic parameter at {@code index} of {@code type}.
     */
    public static Type getParameterUpperBound(int index, ParameterizedType type) {
      // Static so a factory can inspect returnType inside get() before any adapter exists; p8c.g
      // does the work.
      return p8c.g(index, type);
    }

    /**
     * Returns the raw class of {@code type}.
     */
    public static Class<?> getRawType(Type type) {
      // Delegates to p8c.h; lets get() check the raw class of returnType before inspecting its
      // parameters.
      return p8c.h(type);
    }
  }
}
