package com.selviro.ai.data.response;

/** Inner data of a raw domestic transcription result: the speaker role ("rl"). */
public class RTASRRawData {
    private String rl;

    public String getRole() { return rl; }
}
