/*
 * Wraps a FlatBuffers vector of one-byte elements and reads entries as booleans, where any nonzero
 * byte counts as true.
 */
package unnamed;

import com.google.flatbuffers.BaseVector;

import java.nio.ByteBuffer;

public final class BufferTable extends BaseVector {
    public BufferTable addByteBuffer(int vtable_offset, ByteBuffer bb) {
        __reset(vtable_offset, 1, bb);
        return this;
    }

    public boolean getBoolean(int vtable_offset) {
        ByteBuffer bb = this.bb;
        // With element size 1, the element position is the vector start plus the index.
        final int offset = __element(vtable_offset);
        return 0 != bb.get(offset);
    }
}
