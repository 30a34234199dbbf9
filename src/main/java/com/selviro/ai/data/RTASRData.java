/*
 * Holds mutable fields for one recognised sentence; ChatListItem.update keys a row by pid, takes
 * data as the row's text and treats tranState 2 with non-empty transData as a finished
 * translation.
 */
package com.selviro.ai.data;

/**
 * One real-time recognition result: the recognised text of one sentence (pid) with its state
 * (1 = intermediate, 2 = sentence finished) and, once translated, its translation and state.
 */
public class RTASRData {
    private String tag;
    private String pid;
    private int dataState;
    private String language;
    private String data;
    private int tranState;
    private String tranLanguage;
    private String transData;
    /**
     * role is not a constructor argument; it stays 0 until setRole is called, while
     * ChatListItem.update takes the row's speaker from tag instead.
     */
    private int role;

    public RTASRData() {
    }

    public RTASRData(String tag, String pid, int dataState, String language, String data, int tranState,
                     String tranLanguage, String transData) {
        this.tag = tag;
        this.pid = pid;
        this.dataState = dataState;
        this.language = language;
        this.data = data;
        this.tranState = tranState;
        this.tranLanguage = tranLanguage;
        this.transData = transData;
    }

    /** A copy to hand to another thread: the engines may change their object after handing it on. */
    public RTASRData copy() {
        // The constructor has no role parameter, so role is carried over separately; without the
        // next line the copy would report role 0.
        RTASRData c = new RTASRData(tag, pid, dataState, language, data, tranState, tranLanguage, transData);
        c.role = role;
        return c;
    }

    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public String getPid() { return pid; }
    public void setPid(String pid) { this.pid = pid; }
    /**
     * ChatListItem.update marks a row finished when dataState is 2 or more, or when a translation
     * has arrived.
     */
    public int getDataState() { return dataState; }
    public void setDataState(int dataState) { this.dataState = dataState; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public int getTranState() { return tranState; }
    public void setTranState(int tranState) { this.tranState = tranState; }
    public String getTranLanguage() { return tranLanguage; }
    public void setTranLanguage(String tranLanguage) { this.tranLanguage = tranLanguage; }
    public String getTransData() { return transData; }
    public void setTransData(String transData) { this.transData = transData; }
    public int getRole() { return role; }
    public void setRole(int role) { this.role = role; }

    /** Length of the recognised text (0 when there is none). */
    public int length() {
        // A null text counts as length 0, so lengths can be compared without a null check; data
        // "hello" gives 5.
        return data == null ? 0 : data.length();
    }

    @Override
    public String toString() {
        // Every field including role is printed, and data and transData are the full texts, so the
        // line grows with the sentence.
        return "RTASRData{tag=" + tag + ", pid=" + pid + ", dataState=" + dataState + ", language=" + language
                + ", data=" + data + ", tranState=" + tranState + ", tranLanguage=" + tranLanguage
                + ", transData=" + transData + ", role=" + role + "}";
    }
}
