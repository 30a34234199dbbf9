/*
 * Lets an object be frozen into a T and report whether it is.
 */
package unnamed;

import androidx.annotation.NonNull;

/**
 * An interface which may be implemented by an object to allow it to be frozen.
 */
public interface Freezable<T> {

	@NonNull
	T freeze();


	boolean isFrozen();
}
