package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;
import com.selviro.ai.database.DbOpenHelper;
import com.selviro.ai.data.ChatListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the saved simultaneous-interpretation sessions in the simul_interp_info table of the
 * module's database (RecordRepository's); the sentences are stored as JSON. As in RecordRepository,
 * every call with a callback runs on one background thread, in the order made, and answers on that
 * thread; the *Sync methods run on the caller's thread. Values always go to SQLite as parameters.
 */
public class SimulInterpRepository {

    static final String TABLE = DbOpenHelper.TABLE_SIMUL_INTERP;
    private static final String WHERE_ID = "id = ?";

    private static volatile SimulInterpRepository instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static SimulInterpRepository getInstance() {
        if (instance == null) {
            synchronized (SimulInterpRepository.class) {
                if (instance == null) {
                    instance = new SimulInterpRepository();
                }
            }
        }
        return instance;
    }

    private static SQLiteDatabase db() {
        return RecordRepository.getInstance().db();
    }

    public void save(SimulInterpInfoListItem item, RecordRepository.Callback<Long> callback) {
        executor.execute(() -> {
            long id = saveSync(item);
            if (callback != null) {
                callback.onResult(id);
            }
        });
    }

    /** Inserts the session as a new row; answers its id (also set on item), or -1 on failure. */
    public long saveSync(SimulInterpInfoListItem item) {
        ContentValues values = new ContentValues();
        values.put("add_time", item.getAddTime());
        values.put("duration", item.getDuration());
        values.put("src_lang", item.getSrcLang());
        values.put("out_lang", item.getOutLang());
        values.put("list_data", Json.toJson(item.getRecords()));
        long id = db().insert(TABLE, null, values);
        if (id > 0) {
            item.setId(id);
        }
        return id;
    }

    public void getAll(RecordRepository.Callback<List<SimulInterpInfoListItem>> callback) {
        executor.execute(() -> callback.onResult(getAllSync()));
    }

    /** All sessions, newest first. */
    public List<SimulInterpInfoListItem> getAllSync() {
        List<SimulInterpInfoListItem> list = new ArrayList<>();
        try (Cursor cursor = db().query(TABLE, null, null, null, null, null, "add_time DESC, id DESC")) {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        }
        return list;
    }

    public void get(long id, RecordRepository.Callback<SimulInterpInfoListItem> callback) {
        executor.execute(() -> callback.onResult(getSync(id)));
    }

    /** The session with this id, or null. */
    public SimulInterpInfoListItem getSync(long id) {
        try (Cursor cursor = db().query(TABLE, null, WHERE_ID, new String[]{String.valueOf(id)}, null, null, null)) {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        }
    }

    public void delete(long id, RecordRepository.Callback<Boolean> callback) {
        executor.execute(() -> {
            boolean deleted = deleteSync(id);
            if (callback != null) {
                callback.onResult(deleted);
            }
        });
    }

    /** Deletes the row; answers whether a row was deleted. */
    public boolean deleteSync(long id) {
        return db().delete(TABLE, WHERE_ID, new String[]{String.valueOf(id)}) > 0;
    }

    private static SimulInterpInfoListItem fromCursor(Cursor c) {
        SimulInterpInfoListItem item = new SimulInterpInfoListItem();
        item.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        item.setAddTime(c.getLong(c.getColumnIndexOrThrow("add_time")));
        item.setDuration(c.getLong(c.getColumnIndexOrThrow("duration")));
        item.setSrcLang(c.getString(c.getColumnIndexOrThrow("src_lang")));
        item.setOutLang(c.getString(c.getColumnIndexOrThrow("out_lang")));
        String json = c.getString(c.getColumnIndexOrThrow("list_data"));
        List<ChatListItem> records = null;
        if (!StringUtils.isEmpty(json)) {
            try {
                records = Json.fromJson(json, new TypeToken<List<ChatListItem>>() {
                });
            } catch (RuntimeException e) {
                Logger.e("SimulInterpRepository", "stored sentences unreadable: " + e.getMessage());
            }
        }
        item.setRecords(records);
        return item;
    }
}
