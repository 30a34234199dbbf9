package com.selviro.ai.data;

/**
 * One-shot recognition result: type 0 = partial hypothesis, 1 = final text, 2 = session end with
 * the final text.
 */
public class ASRData {
    private int type;
    private String text;

    public ASRData(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    @Override
    public String toString() {
        return "ASRData{type=" + type + ", text=" + text + "}";
    }
}
