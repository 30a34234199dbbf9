/*
 * Pairs a key of type C with a Publisher of T.
 */
package unnamed;

import org.reactivestreams.Publisher;

public interface ValueSource<C, T> {
	C getKey();

	Publisher<T> getSource();
}
