package com.selviro.ai.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a translation conversation: the recognised sentence (id = the recogniser's sentence
 * id), who said it, its translation and whether its translation is being read out.
 */
public class ChatListItem {
    private String id;
    private String role;
    private String src;
    private String srcLang;
    private String trans;
    private String transLang;
    private boolean finished;
    private boolean playing;
    private long time;

    public ChatListItem() {
    }

    public ChatListItem(String id, String role, String src, String srcLang, String trans, String transLang) {
        this.id = id;
        this.role = role;
        this.src = src;
        this.srcLang = srcLang;
        this.trans = trans;
        this.transLang = transLang;
        this.time = System.currentTimeMillis();
    }

    /**
     * Adds or updates the row of the result's sentence (keyed by its pid): the text as it grows, the
     * translation once it arrives. Returns false when the result carries neither.
     */
    public static boolean update(List<ChatListItem> rows, RTASRData data) {
        if (data == null || data.getPid() == null) {
            return false;
        }
        boolean hasText = data.getData() != null && !data.getData().isEmpty();
        boolean translated = data.getTranState() == 2 && data.getTransData() != null && !data.getTransData().isEmpty();
        if (!hasText && !translated) {
            return false;
        }
        ChatListItem item = null;
        for (ChatListItem existing : rows) {
            if (data.getPid().equals(existing.getId())) {
                item = existing;
                break;
            }
        }
        if (item == null) {
            item = new ChatListItem(data.getPid(), data.getTag(), "", data.getLanguage(), "", data.getTranLanguage());
            rows.add(item);
        }
        if (hasText) {
            item.setSrc(data.getData());
        }
        if (translated) {
            item.setTrans(data.getTransData().trim());
        }
        item.setFinished(data.getDataState() >= 2 || translated);
        return true;
    }

    /** Copies of the rows, to publish while the originals go on changing. */
    public static List<ChatListItem> copyAll(List<ChatListItem> rows) {
        List<ChatListItem> copy = new ArrayList<>();
        for (ChatListItem item : rows) {
            copy.add(item.copy());
        }
        return copy;
    }

    public ChatListItem copy() {
        ChatListItem c = new ChatListItem(id, role, src, srcLang, trans, transLang);
        c.finished = finished;
        c.playing = playing;
        c.time = time;
        return c;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    public String getSrc() { return src; }
    public void setSrc(String src) { this.src = src; }
    public String getSrcLang() { return srcLang; }
    public void setSrcLang(String srcLang) { this.srcLang = srcLang; }
    public String getTrans() { return trans; }
    public void setTrans(String trans) { this.trans = trans; }
    public String getTransLang() { return transLang; }
    public void setTransLang(String transLang) { this.transLang = transLang; }
    public boolean isFinished() { return finished; }
    public void setFinished(boolean finished) { this.finished = finished; }
    public boolean isPlaying() { return playing; }
    public void setPlaying(boolean playing) { this.playing = playing; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
}
