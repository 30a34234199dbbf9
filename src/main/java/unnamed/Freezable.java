/*
 * Lets an object be frozen into a T and report whether it is.
 */
package unnamed;

/**
 * An interface which may be implemented by an object to allow it to be frozen.
 */
public interface Freezable<T> {

	@NonNullEx
	T freeze();


	boolean isFrozen();
}
