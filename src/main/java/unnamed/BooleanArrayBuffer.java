package unnamed;

public final class BooleanArrayBuffer extends PrimitiveBufferBase<boolean[]> {

  @NotNullValue
  public final boolean[] data;

  public BooleanArrayBuffer(int capacity) {
    super(capacity);
    this.data = new boolean[capacity];
  }

  @Override
  public int lengthOf(@NotNullValue boolean[] array) {
    Assertions.checkParameterNotNull(array, "<this>");
    return array.length;
  }

  /**
   * There is no capacity check. The position advances before the store, so writing past the array
   * length throws ArrayIndexOutOfBoundsException.
   */
  public final void append(boolean value) {
    boolean[] buffer = this.data;
    int position = getPosition();
    setPosition(position + 1);
    buffer[position] = value;
  }

  @NotNullValue
  public final boolean[] toArray() {
    // The result length is getCount(), not the capacity.
    return copyInto(this.data, new boolean[getCount()]);
  }
}
