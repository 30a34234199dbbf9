package unnamed;

/** PCM sample conversions. */
public class PcmUtil {

    /** 16-bit samples to little-endian bytes, e.g. {0x0102} gives {0x02, 0x01}. */
    public static byte[] toBytes(short[] samples) {
        if (samples == null) {
            return new byte[0];
        }
        byte[] out = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            out[2 * i] = (byte) (samples[i] & 0xff);
            out[2 * i + 1] = (byte) ((samples[i] >> 8) & 0xff);
        }
        return out;
    }

    /** Little-endian bytes to 16-bit samples (an odd last byte is dropped). */
    public static short[] toShorts(byte[] data, int size) {
        int n = Math.min(size, data == null ? 0 : data.length) / 2;
        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            out[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        }
        return out;
    }
}
