package unnamed;

import androidx.annotation.NonNull;
import kotlin.jvm.internal.PrimitiveSpreadBuilder;

/**
 * Fixed-size builder that collects ints into an array.
 */
public final class IntArrayList extends PrimitiveSpreadBuilder<int[]> {

    @NonNull
    public final int[] elements;

    /**
     * Instantiates a new IntArrayList.
     *
     * @param size the capacity of the ArrayList.
     */
    public IntArrayList(final int size) {
        super(size);
        elements = new int[size];
    }

    /**
     * Add an int to the next free slot in the list.
     *
     * @param value the int to add
     */
    public final void add(final int value) {
        // There is no capacity check. Adding more than size values throws
        // ArrayIndexOutOfBoundsException, after the position has already moved on.
        final int[] myElements = elements;
        final int count = getPosition();
        setPosition(count + 1);
        myElements[count] = value;
    }

    /**
     * Returns the size of the specified array.
     */
    @Override
    public int getSize(@NonNull int[] receiver) {
        return receiver.length;
    }

    /**
     * Returns the collected ints as a new array.
     *
     * @return the int array.
     */
    @NonNull
    public final int[] toArray() {
        // dest is sized from size() of the base builder, not from the length of elements.
        final int[] dest = new int[size()];
        return toArray(elements, dest);
    }
}
