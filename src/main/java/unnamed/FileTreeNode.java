/*
 * A node in a path tree that keeps its path, an optional value and a parent link, so following
 * getParent upward ends at a node whose parent is null.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;
import java.util.Iterator;

public final class FileTreeNode {
    @Nullable
    public Iterator<FileTreeNode> children;
    @Nullable
    public final Object value;
    @Nullable
    public final FileTreeNode parent;
    @NotNull
    public final Path path;

    public FileTreeNode(@NotNull Path path, @Nullable Object value, @Nullable FileTreeNode parent) {
        Intrinsics.checkNotNullParameter(path, "path");
        this.path = path;
        this.value = value;
        this.parent = parent;
    }

    @Nullable
    public final Iterator<FileTreeNode> getChildren() {
        return this.children;
    }

    @Nullable
    public final Object getValue() {
        return this.value;
    }

    @Nullable
    public final FileTreeNode getParent() {
        return this.parent;
    }

    @NotNull
    public final Path getPath() {
        return this.path;
    }

    public final void setChildren(@Nullable Iterator<FileTreeNode> children) {
        this.children = children;
    }
}
