/*
 * Abstract TypedEntry subtype whose getTypeCode reports the fixed type code 9.
 */
package unnamed;

public abstract class AbstractTypeCode extends TypedEntry {

    @Override
    public int getTypeCode() { return 9; }

}
