package com.selviro.ai.data;

/**
 * An error reported by a model: the tag of the part that failed, a code and a message. Its text
 * (toString) is what the screens show.
 */
public class ErrorMsg {

    private final String tag;
    private final int code;
    private final String message;

    public ErrorMsg(String tag, int code, String message) {
        this.tag = tag;
        this.code = code;
        this.message = message;
    }

    public String getTag() {
        return tag;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
