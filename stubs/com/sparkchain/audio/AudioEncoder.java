/*
 * Stand-in for the SparkChain audio library's AudioEncoder (com.sparkchain.audio, not served).
 * Its Speex/Opus codecs are native and can't be had, so this encoder hands the 16-bit PCM on
 * unchanged (as the "raw" codec); the SparkChain stand-in's recognizers take PCM.
 */
package com.sparkchain.audio;

public class AudioEncoder {
    private boolean released;

    public AudioEncoder(AudioCodec codec, int sampleRate, int quality) {
    }

    /** Encodes one chunk of PCM; last marks the end of the stream. Null after release. */
    public byte[] encode(byte[] pcm, boolean last) {
        if (released || pcm == null) {
            return null;
        }
        return pcm.clone();
    }

    public void release() {
        released = true;
    }
}
