package com.selviro.ai.data.response;

/** Raw result of the overseas real-time transcription: data carries the speaker role. */
public class RTASRRawResultOversea {
    public static class Data {
        private Integer role;

        public Integer getRole() { return role; }
    }

    private Data data;

    public Data getData() { return data; }
}
