package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selviro.ai.data.CallTransInfoListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved call translation sessions (SQLite, newest first).
 */
public class CallTransStore extends SQLiteOpenHelper {

    private static final String TABLE = "call_trans";
    private static CallTransStore instance;

    private final Context context;

    /** The store of the current application context (a new one when that context changed). */
    public static synchronized CallTransStore getInstance() {
        Context context = AppContextProvider.getContext().getApplicationContext();
        if (instance == null || instance.context != context) {
            instance = new CallTransStore(context);
        }
        return instance;
    }

    private CallTransStore(Context context) {
        super(context, "ai_call_trans.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, src_lang TEXT, "
                + "tran_lang TEXT, time INTEGER, duration INTEGER, content TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized long insert(String name, String srcLang, String tranLang, long time, long duration, String content) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("src_lang", srcLang);
        values.put("tran_lang", tranLang);
        values.put("time", time);
        values.put("duration", duration);
        values.put("content", content);
        return getWritableDatabase().insert(TABLE, null, values);
    }

    public synchronized List<CallTransInfoListItem> list() {
        List<CallTransInfoListItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "time DESC, id DESC")) {
            while (c.moveToNext()) {
                items.add(read(c));
            }
        }
        return items;
    }

    public synchronized CallTransInfoListItem get(long id) {
        try (Cursor c = getReadableDatabase().query(TABLE, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            return c.moveToFirst() ? read(c) : null;
        }
    }

    public synchronized void delete(long id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    private static CallTransInfoListItem read(Cursor c) {
        return new CallTransInfoListItem(c.getLong(c.getColumnIndexOrThrow("id")), c.getString(c.getColumnIndexOrThrow("name")),
                c.getString(c.getColumnIndexOrThrow("src_lang")), c.getString(c.getColumnIndexOrThrow("tran_lang")),
                c.getLong(c.getColumnIndexOrThrow("time")), c.getLong(c.getColumnIndexOrThrow("duration")),
                c.getString(c.getColumnIndexOrThrow("content")));
    }
}
