package unnamed;

import com.selviro.ai.data.ChatListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One saved simultaneous-interpretation session (table simul_interp_info): when it was saved, how
 * long it ran, its language pair and its sentences with their translations. An id of 0 means not
 * yet saved.
 */
public class SimulInterpInfoListItem {
    private long id;
    private long addTime;
    private long duration;
    private String srcLang;
    private String outLang;
    private List<ChatListItem> records = new ArrayList<>();

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getAddTime() { return addTime; }
    public void setAddTime(long addTime) { this.addTime = addTime; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public String getSrcLang() { return srcLang; }
    public void setSrcLang(String srcLang) { this.srcLang = srcLang; }
    public String getOutLang() { return outLang; }
    public void setOutLang(String outLang) { this.outLang = outLang; }
    public List<ChatListItem> getRecords() { return records; }
    public void setRecords(List<ChatListItem> records) { this.records = records == null ? new ArrayList<>() : records; }
}
