/*
 * Four error correction levels, each carrying a two-bit code; VALUES is ordered by code, so
 * forBits(2) returns H and codes outside 0 to 3 throw.
 */
package unnamed;

public enum ErrorCorrectionLevel {
  L(1),
  M(0),
  Q(3),
  H(2);

  public static final ErrorCorrectionLevel[] VALUES = {M, L, H, Q};

  private final int bits;

  ErrorCorrectionLevel(int bits) {
    this.bits = bits;
  }

  public static ErrorCorrectionLevel forBits(int bits) {
    if (bits < 0 || bits >= VALUES.length) {
      throw new IllegalArgumentException();
    }
    return VALUES[bits];
  }

  public int getBits() {
    return bits;
  }
}
