package com.selviro.ai.data.response;

/** Raw iFlytek real-time transcription result (domestic): its data field is itself JSON text. */
public class RTASRRawResult {
    private String data;

    public String getData() { return data; }
}
