// Tree visitor of unidentified origin (CountDecrementingVisitor): called as a node is left.
package unnamed;

public interface Visitor {
    void exit(Node node);
}
