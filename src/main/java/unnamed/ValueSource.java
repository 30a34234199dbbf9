package unnamed;

/**
 * Pairs a key of type C with a publisher of T values.
 */
public interface ValueSource<C, T> {
	C getKey();

	Publisher2<T> getSource();
}
