// Tree node of unidentified origin that the visitors walk: carries the count CountDecrementingVisitor lowers.
package unnamed;

public class Node {
    public int count;
}
