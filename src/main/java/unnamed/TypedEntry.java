// Base of unidentified origin for entries that report a numeric type code (AbstractTypeCode).
package unnamed;

public abstract class TypedEntry {
    public abstract int getTypeCode();
}
