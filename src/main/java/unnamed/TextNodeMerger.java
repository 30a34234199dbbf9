package unnamed;

/**
 * Merges runs of adjacent text nodes ({@link ihb}) into a single text node.
 */
public abstract class TextNodeMerger {

    /**
     * Merges adjacent text nodes from range.e() to range.f() (inclusive).
     */
    public static void mergeRange(is7 range) {
        // When both ends are the same node there is nothing to merge; otherwise both ends are
        // included in the merge.
        if (range.e() == range.f()) return; // nothing to merge

        mergeTextNodes(range.e(), range.f());
    }

    /**
     * Merges the run of text nodes from firstBuffer to lastBuffer (inclusive) into firstBuffer,
     * unlinking the other nodes of the run.
     */
    public static void mergeTextRun(ihb firstBuffer, ihb lastBuffer, int totalLength) {
        if (firstBuffer == null || lastBuffer == null) return;
        if (firstBuffer == lastBuffer) return; // single node, nothing to merge

        // Perform the merge
        StringBuilder text = new StringBuilder(totalLength);
        text.append(firstBuffer.p());
        is7 node = firstBuffer.g();
        is7 endNode = lastBuffer.g();
        // Stops at the node after lastBuffer, so lastBuffer is appended and unlinked as well.
        // Every node in the run must be an ihb or the cast fails; mergeTextNodes only passes such
        // runs.
        while (node != endNode) {
            text.append(((ihb) node).p());
            // next is read before o() unlinks the node, so the walk does not rely on a detached
            // node's links.
            is7 next = node.g();
            node.o();
            node = next;
        }
        firstBuffer.q(text.toString());
    }

    /**
     * Merges adjacent text nodes strictly between begin and end (both exclusive).
     */
    public static void mergeBetween(is7 begin, is7 end) {
        if (begin == end) return;
        // No node lies strictly between begin and end.
        if (begin.g() == end) return;

        is7 startNode = begin.g();
        is7 endNode = end.i();

        mergeTextNodes(startNode, endNode);
    }

    /**
     * Merge adjacent text nodes between startNode and endNode (inclusive).
     */
    public static void mergeTextNodes(is7 startNode, is7 endNode) {
        ihb firstBuffer = null;
        ihb lastBuffer = null;
        int totalLength = 0;

        is7 node = startNode;
        // A non-text node ends the current run and flushes it. endNode is handled before the check
        // below, so it is included; if it is never reached, the walk ends at the end of the list.
        while (node != null) {
            if (node instanceof ihb) {
                ihb text = (ihb) node;
                lastBuffer = text;
                if (firstBuffer == null) firstBuffer = text;
                totalLength += text.p().length();
            } else {
                mergeTextRun(firstBuffer, lastBuffer, totalLength);
                firstBuffer = null;
                lastBuffer = null;
                totalLength = 0;
            }
            if (node == endNode) break;
            node = node.g();
        }

        // Flushes a run that reaches endNode or the end of the list.
        mergeTextRun(firstBuffer, lastBuffer, totalLength);
    }
}
