/*
 * A read-only list over an array of enum constants that answers membership and position by ordinal
 * instead of scanning. get bounds-checks the index and then reads the array. contains, indexOf and
 * lastIndexOf accept a constant only if the slot at its ordinal holds that same constant, so they
 * rely on the array being in ordinal order. Serialization goes through a separate proxy object.
 */
package unnamed;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * `EnumEntries` backed by an `Array`.
 */
@SinceVersion(version = "1.8")
public final class EnumEntriesList<T extends Enum<T>> extends AbstractList<T>
        implements EnumEntries<T>, Serializable {
    /**
     * The array passed to the constructor is kept as given, not copied.
     */
    @NonNull
    private final T[] entries;

    @NonNull
    @Override
    public T get(int index) {
        AbstractList.Companion.checkElementIndex(index, entries.length);

        return entries[index];
    }

    @Override
    public int getSize() {
        return entries.length;
    }

    @Override
    public final boolean contains(Object o) {
        // Non-enum arguments are rejected here. An enum constant of another type passes the cast
        // but fails the identity check in the typed overload.
        if (!(o instanceof Enum<?>)) return false;
        //noinspection unchecked
        return contains((T) o);
    }

    @Override
    public final int indexOf(Object o) {
        if (!(o instanceof Enum<?>)) return -1;
        //noinspection unchecked
        return indexOf((T) o);
    }

    @Override
    public final int lastIndexOf(Object o) {
        if (!(o instanceof Enum<?>)) return -1;
        //noinspection unchecked
        return lastIndexOf((T) o);
    }

    public EnumEntriesList(@NonNull T[] entries) {
        Assertions.requireNonNullParameter(entries, "entries");

        this.entries = entries;
    }

    /**
     * Rejects direct deserialization, so only the proxy produced by writeReplace can be read back.
     */
    private final void readObject(ObjectInputStream stream) throws InvalidObjectException {
        throw new InvalidObjectException("Deserialization is supported via proxy only");
    }

    private final Object writeReplace() {
        return new EnumEntriesSerialized<>(entries);
    }

    public boolean contains(@NonNull T element) {
        Assertions.requireNonNullParameter(element, "element");

        // Example: a constant with ordinal 2 matches only if entries[2] is that same constant.
        return ArrayUtils.getOrNull(entries, element.ordinal()) == element;
    }

    public int indexOf(@NonNull T element) {
        Assertions.requireNonNullParameter(element, "element");
        int ordinal = element.ordinal();

        return ArrayUtils.getOrNull(entries, ordinal) == element ? ordinal : -1;
    }

    public int lastIndexOf(@NonNull T element) {
        Assertions.requireNonNullParameter(element, "element");

        // A constant can only be found at its own ordinal, so its first and last positions are the
        // same.
        return indexOf(element);
    }
}
