package com.selviro.ai.data;

/**
 * One saved call translation session: its name, language pair, start time, length in seconds and
 * the transcript (ChatListItems as JSON).
 */
public class CallTransInfoListItem {

    private long id;
    private String name;
    private String srcLang;
    private String tranLang;
    private long time;
    private long duration;
    private String content;

    public CallTransInfoListItem(long id, String name, String srcLang, String tranLang, long time, long duration, String content) {
        this.id = id;
        this.name = name;
        this.srcLang = srcLang;
        this.tranLang = tranLang;
        this.time = time;
        this.duration = duration;
        this.content = content;
    }

    public long getId() { return id; }
    public String getName() { return name; }
    public String getSrcLang() { return srcLang; }
    public String getTranLang() { return tranLang; }
    public long getTime() { return time; }
    public long getDuration() { return duration; }
    public String getContent() { return content; }
}
