/*
 * Wraps one RecognitionState in an immutable object that can be passed on as an event and printed
 * through toString.
 */
package com.selviro.ai.data;

import unnamed.RecognitionState;

/**
 * A state change of a recognition/recording model.
 */
public class StateInfo {

    private final RecognitionState state;

    public StateInfo(RecognitionState state) {
        this.state = state;
    }

    public RecognitionState getState() {
        return state;
    }

    @Override
    public String toString() {
        return "StateInfo{state=" + state + "}";
    }
}
