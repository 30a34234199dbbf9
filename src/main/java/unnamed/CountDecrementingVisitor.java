/*
 * Forwards each node exit to the wrapped visitor first, then lowers that node's count by one.
 */
package unnamed;

public class CountDecrementingVisitor extends DelegatingVisitor {
    public CountDecrementingVisitor(Visitor parent) {
        super(parent);
    }

    @Override
    public void exit(Node node) {
        super.exit(node);
        --node.count;
    }
}
