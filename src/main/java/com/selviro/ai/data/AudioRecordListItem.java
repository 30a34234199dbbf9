package com.selviro.ai.data;

import com.selviro.ai.database.entity.RecordInfoEntity;

/**
 * One row of a recordings list (RecordListActivity, CardRecordListActivity): the saved record's
 * id, title, time it was added and its length in milliseconds.
 */
public class AudioRecordListItem {
    private final long id;
    private final String title;
    private final long addTime;
    private final long duration;

    public AudioRecordListItem(long id, String title, long addTime, long duration) {
        this.id = id;
        this.title = title;
        this.addTime = addTime;
        this.duration = duration;
    }

    public static AudioRecordListItem of(RecordInfoEntity entity) {
        return new AudioRecordListItem(entity.getId(), entity.getTitle(), entity.getAddTime(), entity.getDuration());
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getAddTime() {
        return addTime;
    }

    public long getDuration() {
        return duration;
    }
}
