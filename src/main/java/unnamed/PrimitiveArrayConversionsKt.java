/*
 * Converts primitive arrays of six element types into arrays of their boxed wrapper types, and
 * exposes a log tag that is computed once when the class loads. Each public boxXArray method only
 * delegates to the matching boxXs helper, which allocates an array of the same length and fills
 * every slot with valueOf, so both entry points give identical results.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.work.Logger;

public final class PrimitiveArrayConversionsKt {

    @NonNull
    public static final String TAG;

    static {
        // Runs in the static initializer, so TAG is fixed before any method of the class is
        // called, and getTag returns this same string on every call.
        TAG = Logger.tagWithPrefix("Data");
    }

    public static final Double[] boxDoubleArray(double[] dArr) {
        return boxDoubles(dArr);
    }

    public static final Boolean[] boxBooleanArray(boolean[] zArr) {
        return boxBooleans(zArr);
    }

    public static final Integer[] boxIntArray(int[] iArr) {
        return boxInts(iArr);
    }

    public static final Float[] boxFloatArray(float[] fArr) {
        return boxFloats(fArr);
    }

    public static final Byte[] boxByteArray(byte[] bArr) {
        return boxBytes(bArr);
    }

    public static final Long[] boxLongArray(long[] jArr) {
        return boxLongs(jArr);
    }

    public static final String getTag() {
        return TAG;
    }

    /**
     * All six helpers share this loop: the output length always equals the input length, so {true,
     * false} becomes {TRUE, FALSE}, an empty input gives an empty array, and a null input throws
     * NullPointerException when its length is read.
     */
    public static final Boolean[] boxBooleans(boolean[] zArr) {
        Boolean[] boolArr = new Boolean[zArr.length];
        for (int i = 0; i < boolArr.length; i++) {
            boolArr[i] = Boolean.valueOf(zArr[i]);
        }
        return boolArr;
    }

    public static final Byte[] boxBytes(byte[] bArr) {
        Byte[] bArr2 = new Byte[bArr.length];
        for (int i = 0; i < bArr2.length; i++) {
            bArr2[i] = Byte.valueOf(bArr[i]);
        }
        return bArr2;
    }

    public static final Double[] boxDoubles(double[] dArr) {
        Double[] dArr2 = new Double[dArr.length];
        for (int i = 0; i < dArr2.length; i++) {
            dArr2[i] = Double.valueOf(dArr[i]);
        }
        return dArr2;
    }

    public static final Float[] boxFloats(float[] fArr) {
        Float[] fArr2 = new Float[fArr.length];
        for (int i = 0; i < fArr2.length; i++) {
            fArr2[i] = Float.valueOf(fArr[i]);
        }
        return fArr2;
    }

    public static final Integer[] boxInts(int[] iArr) {
        Integer[] numArr = new Integer[iArr.length];
        for (int i = 0; i < numArr.length; i++) {
            numArr[i] = Integer.valueOf(iArr[i]);
        }
        return numArr;
    }

    public static final Long[] boxLongs(long[] jArr) {
        Long[] lArr = new Long[jArr.length];
        for (int i = 0; i < lArr.length; i++) {
            lArr[i] = Long.valueOf(jArr[i]);
        }
        return lArr;
    }
}
