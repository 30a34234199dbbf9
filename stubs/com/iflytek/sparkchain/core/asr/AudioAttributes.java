/*
 * Part of the iFlytek SparkChain SDK stand-in (see com.iflytek.sparkchain.core.SparkChain); the
 * real SDK is not served. Called members only.
 */
package com.iflytek.sparkchain.core.asr;

/** Format of the audio written to ASR. */
public class AudioAttributes {
    private int sampleRate = 16000;
    private String encoding = "raw";
    private int channels = 1;
    private int bitdepth = 16;

    public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }
    public int getSampleRate() { return sampleRate; }
    public void setEncoding(String encoding) { this.encoding = encoding; }
    public void setChannels(int channels) { this.channels = channels; }
    public void setBitdepth(int bitdepth) { this.bitdepth = bitdepth; }
}
