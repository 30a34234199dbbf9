// Operation type of unidentified origin that Query extends; it names no members there.
package unnamed;

public interface Operation {
}
