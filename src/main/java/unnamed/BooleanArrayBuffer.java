/*
 * Fixed-capacity boolean buffer for Kotlin's spread builder: append writes at the position tracked
 * by the base class, and toArray copies the contents out through the base class.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PrimitiveSpreadBuilder;
import org.jetbrains.annotations.NotNull;

public final class BooleanArrayBuffer extends PrimitiveSpreadBuilder<boolean[]> {

  @NotNull
  public final boolean[] data;

  public BooleanArrayBuffer(int capacity) {
    super(capacity);
    this.data = new boolean[capacity];
  }

  @Override
  public int getSize(@NotNull boolean[] array) {
    Intrinsics.checkNotNullParameter(array, "<this>");
    return array.length;
  }

  public final void append(boolean value) {
    boolean[] buffer = this.data;
    int position = getPosition();
    // No capacity check: appending past the constructor's capacity throws
    // ArrayIndexOutOfBoundsException.
    setPosition(position + 1);
    buffer[position] = value;
  }

  @NotNull
  public final boolean[] toArray() {
    // The result length is size(), not the capacity.
    return toArray(this.data, new boolean[size()]);
  }
}
