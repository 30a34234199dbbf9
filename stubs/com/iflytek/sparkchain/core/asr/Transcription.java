/*
 * Part of the iFlytek SparkChain SDK stand-in (see com.iflytek.sparkchain.core.SparkChain); the
 * real SDK is not served. Called members only.
 */
package com.iflytek.sparkchain.core.asr;

import java.util.List;

/** One transcription candidate of a result: its segments. */
public class Transcription {
    private final List<Segment> segments;

    public Transcription(List<Segment> segments) {
        this.segments = segments;
    }

    public List<Segment> getSegments() { return segments; }
}
