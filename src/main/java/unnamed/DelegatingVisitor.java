// Visitor that hands each call on to a parent visitor (CountDecrementingVisitor builds on it).
package unnamed;

public class DelegatingVisitor implements Visitor {
    public final Visitor parent;

    public DelegatingVisitor(Visitor parent) {
        this.parent = parent;
    }

    @Override
    public void exit(Node node) {
        if (parent != null) {
            parent.exit(node);
        }
    }
}
