/*
 * Abstract base type that implements dp0 and adds no members of its own.
 */
package unnamed;

public abstract class AbstractBase implements dp0 {
}
