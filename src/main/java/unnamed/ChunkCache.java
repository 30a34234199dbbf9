/*
 * Caches items in fixed-size chunks, keyed by start position in a SparseArray, and keeps the last
 * chunk hit in current so runs of nearby reads skip the key search. addChunk replaces any chunk
 * with the same start and returns the one it displaced. removeChunk and clear drop chunks and
 * reset current whenever it pointed at one that was removed.
 */
package unnamed;

import android.util.SparseArray;

import java.lang.reflect.Array;

public class ChunkCache<T> {

    public final SparseArray<Chunk<T>> chunks = new SparseArray<>(10);
    public Chunk<T> current;
    public final int chunkSize;

    public ChunkCache(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public Chunk<T> addChunk(Chunk<T> chunk) {
        int index = chunks.indexOfKey(chunk.start);
        if (index < 0) {
            chunks.put(chunk.start, chunk);
            return null;
        } else {
            Chunk<T> old = chunks.valueAt(index);
            chunks.setValueAt(index, chunk);
            // Keeps current from pointing at a chunk that is no longer in the map.
            if (current == old) {
                current = chunk;
            }
            return old;
        }
    }

    public void clear() {
        chunks.clear();
        current = null;
    }

    /**
     * index is a position in key order, not an item position; an out-of-range index returns null.
     */
    public Chunk<T> chunkAt(int index) {
        if (index < 0 || index >= chunks.size())
            return null;
        return chunks.valueAt(index);
    }

    public T get(int index) {
        if (current == null || !current.contains(index)) {
            // Rounds down to the chunk start, so index 23 with chunkSize 10 looks up key 20; this
            // lookup only finds chunks that start at multiples of chunkSize.
            int chunkIndex = index - index % chunkSize;
            int keyIndex = chunks.indexOfKey(chunkIndex);
            if (keyIndex < 0) {
                return null;
            }
            current = chunks.valueAt(keyIndex);
        }
        return current.get(index);
    }

    public Chunk<T> removeChunk(int start) {
        Chunk<T> old = chunks.get(start);
        if (current == old) {
            current = null;
        }
        chunks.delete(start);
        return old;
    }

    public int size() {
        return chunks.size();
    }

    public static class Chunk<T> {
        public final T[] items;
        public int start;
        public int count;

        public Chunk<T> next;

        @SuppressWarnings("unchecked")
        public Chunk(Class<T> clazz, int chunkSize) {
            this.items = (T[]) Array.newInstance(clazz, chunkSize);
        }

        public boolean contains(int pos) {
            return start <= pos && pos < start + count;
        }

        public T get(int pos) {
            return items[pos - start];
        }
    }
}
