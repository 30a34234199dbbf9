/*
 * Part of the iFlytek SparkChain SDK stand-in (see com.iflytek.sparkchain.core.SparkChain); the
 * real SDK is not served. Called members only.
 */
package com.iflytek.sparkchain.core.asr;

public interface AsrCallbacks {
    void onResult(ASR.ASRResult result, Object usrTag);

    void onError(ASR.ASRError error, Object usrTag);

    default void onRecordVolume(double volume, int level) {
    }

    default void onBeginOfSpeech() {
    }

    default void onEndOfSpeech() {
    }
}
