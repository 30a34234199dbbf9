/*
 * A final, unchecked IllegalStateException subtype that adds no members of its own.
 */
package unnamed;

public final class PathStateException extends IllegalStateException {
}
