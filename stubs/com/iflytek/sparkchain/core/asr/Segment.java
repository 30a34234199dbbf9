/*
 * Part of the iFlytek SparkChain SDK stand-in (see com.iflytek.sparkchain.core.SparkChain); the
 * real SDK is not served. Called members only.
 */
package com.iflytek.sparkchain.core.asr;

/** A recognised text segment with its language. */
public class Segment {
    private final String text;
    private final String lg;

    public Segment(String text, String lg) {
        this.text = text;
        this.lg = lg;
    }

    public String getText() { return text; }
    public String getLg() { return lg; }
}
