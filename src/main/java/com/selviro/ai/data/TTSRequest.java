package com.selviro.ai.data;

/**
 * One text-to-speech request: the text, the tag it is spoken under (the caller's name, handed
 * back in the start/end/audio callbacks), the voice (spokenMan) and the speed (50 is normal).
 */
public class TTSRequest {
    private final String tag;
    private final String text;
    private final String spokenMan;
    private final int speed;

    public TTSRequest(String tag, String text, String spokenMan, int speed) {
        this.tag = tag;
        this.text = text;
        this.spokenMan = spokenMan;
        this.speed = speed;
    }

    public String getTag() {
        return tag;
    }

    public String getText() {
        return text;
    }

    public String getSpokenMan() {
        return spokenMan;
    }

    public int getSpeed() {
        return speed;
    }

    @Override
    public String toString() {
        return "TTSRequest{tag=" + tag + ", text=" + text + ", spokenMan=" + spokenMan + ", speed=" + speed + "}";
    }
}
