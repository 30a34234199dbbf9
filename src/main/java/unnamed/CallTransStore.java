/*
 * All public methods are synchronized on the one instance, so inserts, reads and deletes through
 * the store never interleave. Each method fetches the database from RecordRepository. Rows are
 * turned into list items by read, which both list and get use.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selviro.ai.data.CallTransInfoListItem;
import com.selviro.ai.database.DbOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved call translation sessions (newest first), in the call_trans table of the module's
 * database (RecordRepository's).
 */
public class CallTransStore {

    private static final String TABLE = DbOpenHelper.TABLE_CALL_TRANS;
    private static final CallTransStore INSTANCE = new CallTransStore();

    public static CallTransStore getInstance() {
        return INSTANCE;
    }

    /**
     * The database is fetched on every call instead of being kept in a field.
     */
    private static SQLiteDatabase db() {
        return RecordRepository.getInstance().db();
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
     */
    public synchronized long insert(String name, String srcLang, String tranLang, long time, long duration, String content) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("src_lang", srcLang);
        values.put("tran_lang", tranLang);
        values.put("time", time);
        values.put("duration", duration);
        values.put("content", content);
        return db().insert(TABLE, null, values);
    }

    public synchronized List<CallTransInfoListItem> list() {
        List<CallTransInfoListItem> items = new ArrayList<>();
        // Rows come newest first. Equal times are ordered by id, so rows at time 100 with ids 3
        // and 5 list as 5 then 3.
        try (Cursor c = db().query(TABLE, null, null, null, null, null, "time DESC, id DESC")) {
            while (c.moveToNext()) {
                items.add(read(c));
            }
        }
        return items;
    }

    public synchronized CallTransInfoListItem get(long id) {
        // An unknown id gives null.
        try (Cursor c = db().query(TABLE, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            return c.moveToFirst() ? read(c) : null;
        }
    }

    public synchronized void delete(long id) {
        // Deleting an id that does not exist removes nothing and raises no error.
        db().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    private static CallTransInfoListItem read(Cursor c) {
        // getColumnIndexOrThrow makes a missing column throw instead of giving index -1.
        return new CallTransInfoListItem(c.getLong(c.getColumnIndexOrThrow("id")), c.getString(c.getColumnIndexOrThrow("name")),
                c.getString(c.getColumnIndexOrThrow("src_lang")), c.getString(c.getColumnIndexOrThrow("tran_lang")),
                c.getLong(c.getColumnIndexOrThrow("time")), c.getLong(c.getColumnIndexOrThrow("duration")),
                c.getString(c.getColumnIndexOrThrow("content")));
    }
}
