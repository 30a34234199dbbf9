package unnamed;

import org.commonmark.node.Node;
import org.commonmark.node.Text;

/**
 * Merges runs of adjacent text nodes ({@link Text}) into a single text node.
 */
public abstract class TextNodeMerger {

    /**
     * Merges adjacent text nodes from range.getFirstChild() to range.getLastChild() (inclusive).
     */
    public static void mergeRange(Node range) {
        // When both ends are the same node there is nothing to merge; otherwise both ends are
        // included in the merge.
        if (range.getFirstChild() == range.getLastChild()) return; // nothing to merge

        mergeTextNodes(range.getFirstChild(), range.getLastChild());
    }

    /**
     * Merges the run of text nodes from firstBuffer to lastBuffer (inclusive) into firstBuffer,
     * unlinking the other nodes of the run.
     */
    public static void mergeTextRun(Text firstBuffer, Text lastBuffer, int totalLength) {
        if (firstBuffer == null || lastBuffer == null) return;
        if (firstBuffer == lastBuffer) return; // single node, nothing to merge

        // Perform the merge
        StringBuilder text = new StringBuilder(totalLength);
        text.append(firstBuffer.getLiteral());
        Node node = firstBuffer.getNext();
        Node endNode = lastBuffer.getNext();
        // Stops at the node after lastBuffer, so lastBuffer is appended and unlinked as well.
        // Every node in the run must be an Text or the cast fails; mergeTextNodes only passes such
        // runs.
        while (node != endNode) {
            text.append(((Text) node).getLiteral());
            // next is read before unlink() unlinks the node, so the walk does not rely on a detached
            // node's links.
            Node next = node.getNext();
            node.unlink();
            node = next;
        }
        firstBuffer.setLiteral(text.toString());
    }

    /**
     * Merges adjacent text nodes strictly between begin and end (both exclusive).
     */
    public static void mergeBetween(Node begin, Node end) {
        if (begin == end) return;
        // No node lies strictly between begin and end.
        if (begin.getNext() == end) return;

        Node startNode = begin.getNext();
        Node endNode = end.getPrevious();

        mergeTextNodes(startNode, endNode);
    }

    /**
     * Merge adjacent text nodes between startNode and endNode (inclusive).
     */
    public static void mergeTextNodes(Node startNode, Node endNode) {
        Text firstBuffer = null;
        Text lastBuffer = null;
        int totalLength = 0;

        Node node = startNode;
        // A non-text node ends the current run and flushes it. endNode is handled before the check
        // below, so it is included; if it is never reached, the walk ends at the end of the list.
        while (node != null) {
            if (node instanceof Text) {
                Text text = (Text) node;
                lastBuffer = text;
                if (firstBuffer == null) firstBuffer = text;
                totalLength += text.getLiteral().length();
            } else {
                mergeTextRun(firstBuffer, lastBuffer, totalLength);
                firstBuffer = null;
                lastBuffer = null;
                totalLength = 0;
            }
            if (node == endNode) break;
            node = node.getNext();
        }

        // Flushes a run that reaches endNode or the end of the list.
        mergeTextRun(firstBuffer, lastBuffer, totalLength);
    }
}
