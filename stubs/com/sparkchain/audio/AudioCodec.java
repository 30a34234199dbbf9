/*
 * Stand-in for the SparkChain audio library's codec names (com.sparkchain.audio, not served).
 */
package com.sparkchain.audio;

public enum AudioCodec {
    RAW, SPEEX, SPEEX_WB, OPUS, OPUS_WB
}
