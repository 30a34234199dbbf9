/*
 * Region classification; getAll returns a fresh array of all three values on each call.
 */
package unnamed;

public enum Region {
    CHINA_MAINLAND,
    NOT_CHINA_MAINLAND,
    UNKNOWN;

    public static Region[] getAll() {
        return new Region[]{CHINA_MAINLAND, NOT_CHINA_MAINLAND, UNKNOWN};
    }
}
