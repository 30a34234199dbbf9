/*
 * Builds results either from a Source or from a pair of lookup functions, one by index and one by
 * key and index. The function constructors all end in the three-argument one, which stores the
 * functions and hands the base class a supplier of a ResultMap lambda. That lambda sends a null
 * key to the index path and any other key to the key path. map keeps the same mode, wrapping
 * either the source or both functions with mapResult.
 */
package unnamed;

import java.util.ArrayList;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class MappingResultFactory<T> extends BaseResultFactory<T, Result<T>> {

    public final Source<T> source;
    public final Function<Integer, Result<T>> indexFunction;
    public final BiFunction<String, Integer, Result<T>> keyIndexFunction;

    public MappingResultFactory(Source<T> source) {
        super(source);
        this.source = source;
        this.indexFunction = null;
        this.keyIndexFunction = null;
    }

    public MappingResultFactory(Supplier<Result<T>> supplier) {
        this(supplier, (s) -> null);
    }

    public MappingResultFactory(Function<Integer, Result<T>> index) {
        // With only an index function, every keyed lookup yields null.
        this(index, (key, index0) -> null);
    }

    public MappingResultFactory(Supplier<Result<T>> supplier, Function<String, Result<T>> key) {
        // With no index function, the supplier serves both the null-key case and the index path,
        // and ignores the index.
        this(() -> (s, index) -> {
            if (s == null) {
                return supplier.get();
            }else {
                return key.apply(s);
            }
        }, (index) -> supplier.get(), (s, index) -> key.apply(s));
    }

    public MappingResultFactory(Function<Integer, Result<T>> index,
                                BiFunction<String, Integer, Result<T>> keyIndex) {
        this(() -> (s, index0) -> {
            if (s == null) {
                return index.apply(index0);
            }else {
                return keyIndex.apply(s, index0);
            }
        }, index, keyIndex);
    }

    public MappingResultFactory(Supplier<ResultMap<String, Result<T>>> resultMap,
                                Function<Integer, Result<T>> index,
                                BiFunction<String, Integer, Result<T>> keyIndex) {
        super(resultMap);
        this.source = null;
        this.indexFunction = index;
        this.keyIndexFunction = keyIndex;
    }

    public <S> MappingResultFactory<S> map(Function<T, S> mapper) {
        if (source != null) {
            return new MappingResultFactory<>(source.map(mapper));
        }else {
            MappingResultFactory<T> self = this;
            return new MappingResultFactory<>(
                    (index) -> self.mapResult(self.indexFunction.apply(index), mapper),
                    (s, index) -> self.mapResult(self.keyIndexFunction.apply(s, index), mapper)
            );
        }
    }


    public final <S> Result<S> mapResult(Result<T> result, Function<T, S> mapper) {
        if (result == null) {
            return null;
        }
        // Copies request, code, message and extra, and maps each value into a new list sized to
        // the original; for values [1, 2, 3] and x -> x * 10 the new result holds [10, 20, 30]. A
        // null result stays null.
        return new ResultImpl<>(result.getRequest(), result.getCode(), result.getMessage(),
                result.getValue().stream().map(mapper).collect(Collectors.toCollection(
                        () -> new ArrayList<>(result.getValue().size())
                )), result.getExtra(), null);
    }
}
