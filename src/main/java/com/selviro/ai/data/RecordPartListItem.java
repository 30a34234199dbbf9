package com.selviro.ai.data;

/**
 * One recognised paragraph of a recording: the recogniser's sentence id (pid), its text, the
 * recording time in milliseconds when it arrived and the speaker role.
 */
public class RecordPartListItem {
    private String pid;
    private String text;
    private long time;
    private int role;

    public RecordPartListItem() {
    }

    public RecordPartListItem(String pid, String text, long time, int role) {
        this.pid = pid;
        this.text = text;
        this.time = time;
        this.role = role;
    }

    public String getPid() {
        return pid;
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }

    public int getRole() {
        return role;
    }
}
