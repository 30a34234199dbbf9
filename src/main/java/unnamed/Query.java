/*
 * Operation subtype with a type parameter Q, declaring no members.
 */
package unnamed;

public interface Query<Q>
		extends Operation {

}
