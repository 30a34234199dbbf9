/*
 * A node in a path tree that keeps its path, an optional value and a parent link, so following
 * getParent upward ends at a node whose parent is null.
 */
package unnamed;

import java.nio.file.Path;
import java.util.Iterator;

public final class FileTreeNode {
    @MaybeNull
    public Iterator<FileTreeNode> children;
    @MaybeNull
    public final Object value;
    @MaybeNull
    public final FileTreeNode parent;
    @NeverNull
    public final Path path;

    public FileTreeNode(@NeverNull Path path, @MaybeNull Object value, @MaybeNull FileTreeNode parent) {
        Assertions.checkNotNullParameter(path, "path");
        this.path = path;
        this.value = value;
        this.parent = parent;
    }

    @MaybeNull
    public final Iterator<FileTreeNode> getChildren() {
        return this.children;
    }

    @MaybeNull
    public final Object getValue() {
        return this.value;
    }

    @MaybeNull
    public final FileTreeNode getParent() {
        return this.parent;
    }

    @NeverNull
    public final Path getPath() {
        return this.path;
    }

    public final void setChildren(@MaybeNull Iterator<FileTreeNode> children) {
        this.children = children;
    }
}
