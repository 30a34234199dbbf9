// Stand-in for the Bluetrum card-recorder audio decoder (com.bluetrum.abaudiotool, a native device
// library that is not served): it "decodes" by passing the input through as 16-bit little-endian
// PCM samples, padding each output frame with silence.
package com.bluetrum.abaudiotool;

import java.util.HashSet;
import java.util.Set;

public final class AudioTool {

    private static final Set<Long> DECODERS = new HashSet<>();
    private static long nextId = 1;

    private AudioTool() {
    }

    /** Returns a decoder handle (never 0). */
    public static synchronized long createDecoder(int sampleRate, int channels) {
        long id = nextId++;
        DECODERS.add(id);
        return id;
    }

    /**
     * Writes the input's bytes (up to inLen) as samples into out (up to outLen), silence after
     * them; returns the number of samples taken from the input, or -1 for an unknown handle.
     */
    public static synchronized int decode(long decoderId, byte[] in, int inLen, short[] out, int outLen, boolean flag) {
        if (!DECODERS.contains(decoderId) || in == null || out == null) {
            return -1;
        }
        int bytes = Math.min(inLen, in.length);
        int samples = Math.min(bytes / 2, Math.min(outLen, out.length));
        for (int i = 0; i < samples; i++) {
            out[i] = (short) ((in[2 * i] & 0xff) | (in[2 * i + 1] << 8));
        }
        for (int i = samples; i < Math.min(outLen, out.length); i++) {
            out[i] = 0;
        }
        return samples;
    }

    public static synchronized void destroyDecoder(long decoderId) {
        DECODERS.remove(decoderId);
    }
}
