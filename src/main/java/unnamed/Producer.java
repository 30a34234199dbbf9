/*
 * Empty generic marker interface, parameterised by a result type R.
 */
package unnamed;

public interface Producer<R> {
}
