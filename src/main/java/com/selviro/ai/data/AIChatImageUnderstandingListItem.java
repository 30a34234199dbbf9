package com.selviro.ai.data;

/**
 * One row of the image-understanding chat. type 0 is a question, 1 an image (its file at
 * filePath), 2 an answer. An answer that came back well lets the next question follow up with
 * text only (canSendText); an answer the service refused because the conversation reached its
 * round limit is a max-chat-limit error.
 */
public class AIChatImageUnderstandingListItem {
    public static final int TYPE_QUESTION = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_ANSWER = 2;

    private final String sid;
    private final int type;
    private String msg;
    private String filePath;
    private boolean playing;
    private boolean error;
    private boolean maxChatLimitError;

    public AIChatImageUnderstandingListItem(String sid, int type, String msg) {
        this.sid = sid;
        this.type = type;
        this.msg = msg;
    }

    public String getSid() {
        return sid;
    }

    public int getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isMaxChatLimitError() {
        return maxChatLimitError;
    }

    public void setMaxChatLimitError(boolean maxChatLimitError) {
        this.maxChatLimitError = maxChatLimitError;
    }

    /** An answer that arrived without error can be followed up by a text-only question. */
    public boolean canSendText() {
        return type == TYPE_ANSWER && !error && !maxChatLimitError;
    }
}
