package unnamed;

import java.nio.ByteBuffer;

public final class BufferTable extends BufferView {
    public BufferTable addByteBuffer(int vtable_offset, ByteBuffer bb) {
        reset(vtable_offset, 1, bb);
        return this;
    }

    /**
     * Reads one byte at the resolved field position, and any nonzero byte counts as true.
     */
    public boolean getBoolean(int vtable_offset) {
        ByteBuffer bb = this.buffer;
        final int offset = offsetOf(vtable_offset);
        return 0 != bb.get(offset);
    }
}
