package com.selviro.ai.data;

/**
 * One message of an AI chat list (chat, draw, call and voice-assistant screens). role 0 is the
 * user, role 1 the AI; type tells the draw screen a prompt (0) from a generated image (1), whose
 * file is at filePath. playing marks the item whose answer is being read out.
 */
public class AIChatListItem {
    private final String sid;
    private final int role;
    private final String msg;
    private int type;
    private String filePath;
    private boolean playing;

    public AIChatListItem(String sid, int role, String msg) {
        this.sid = sid;
        this.role = role;
        this.msg = msg;
        this.type = role;
    }

    public String getSid() {
        return sid;
    }

    public int getRole() {
        return role;
    }

    public String getMsg() {
        return msg;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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
}
