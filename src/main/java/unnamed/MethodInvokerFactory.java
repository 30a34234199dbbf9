/*
 * Wraps a reflected Method or Constructor in an Invoker, ignoring the base class and the
 * class-loader caching flag; isAvailable always reports false.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class MethodInvokerFactory implements InvokerFactory {

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public Invoker createMethod(Class<?> baseClass,
							Method method,
							boolean useCachedClassloader) {
		return new MethodInvoker(method);
	}

	@Override
	public Invoker createConstructor(Class<?> baseClass,
								 Constructor<?> constructor,
								 boolean useCachedClassloader) {
		return new ConstructorInvoker(constructor);
	}

}
