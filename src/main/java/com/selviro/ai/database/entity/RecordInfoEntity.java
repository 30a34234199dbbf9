package com.selviro.ai.database.entity;

/**
 * One saved recording (table record_info): its title, audio file, recognised text and the
 * recognised parts as JSON, language, times and the summary made for it. An id of 0 means not yet
 * saved.
 */
public class RecordInfoEntity {

    /** Recorded on the card recorder (CardRecordService, CardRecordActivity). */
    public static final int TYPE_CARD = 0;
    /** Recorded on the phone: with its microphone (RecordActivity) or of a call (CallRecordActivity). */
    public static final int TYPE_PHONE = 1;
    /** Imported from an audio file (RecordListActivity). */
    public static final int TYPE_IMPORT = 2;

    private long id;
    private String title;
    private long addTime;
    private long duration;
    private String filePath;
    private String listData;
    private String textData;
    private String lang;
    private int recordType;
    private long startTime;
    private long endTime;
    private String summary;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getListData() {
        return listData;
    }

    public void setListData(String listData) {
        this.listData = listData;
    }

    public String getTextData() {
        return textData;
    }

    public void setTextData(String textData) {
        this.textData = textData;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public int getRecordType() {
        return recordType;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
