/*
 * Stores, reads, changes and deletes recording rows through one lazily built singleton, mapping
 * RecordInfoEntity fields to columns in toValues and back in fromCursor. Each asynchronous method
 * wraps its *Sync counterpart, or a direct update, in a task on the single executor, so a save
 * followed by getAll sees the saved row. db() is the only place a connection is obtained.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selviro.ai.database.DbOpenHelper;
import com.selviro.ai.database.entity.RecordInfoEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the saved recordings in the record_info table. Every call with a callback runs on one
 * background thread, in the order made, and answers on that thread; the *Sync methods run on the
 * caller's thread. Values always go to SQLite as parameters.
 */
public class RecordRepository {

    /**
     * Every query that uses it passes a one-element argument array holding the id as text, such as
     * {"42"}.
     */
    private static final String WHERE_ID = "id = ?";

    public interface Callback<T> {
        void onResult(T result);
    }

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile RecordRepository instance;

    /**
     * One worker thread, so tasks run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private DbOpenHelper helper;
    /**
     * Compared by reference in db() to decide whether helper belongs to the current application
     * context.
     */
    private Context helperContext;

    public static RecordRepository getInstance() {
        // The outer check skips the lock once the instance exists, and the inner check under the
        // lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (RecordRepository.class) {
                if (instance == null) {
                    instance = new RecordRepository();
                }
            }
        }
        return instance;
    }

    /** The module's database (also SimulInterpRepository's). */
    synchronized SQLiteDatabase db() {
        // A new application context (the process was set up again) gets its own database.
        Context context = AppContextProvider.getContext().getApplicationContext();
        if (helper == null || helperContext != context) {
            helper = new DbOpenHelper(context);
            helperContext = context;
        }
        return helper.getWritableDatabase();
    }

    /**
     * Inserts the record when its id is 0 or less, else updates that row (inserting it again if it
     * is gone). Answers the row id, or -1 on failure.
     */
    public void save(RecordInfoEntity entity, Callback<Long> callback) {
        // The callback is called on the executor thread, so callers that touch the UI must switch
        // threads, as RecordListViewModel does with MainThreadHandler.
        executor.execute(() -> {
            long id = saveSync(entity);
            if (callback != null) {
                callback.onResult(id);
            }
        });
    }

    public long saveSync(RecordInfoEntity entity) {
        // toValues never puts the id column, so id is only written when it is added below.
        ContentValues values = toValues(entity);
        SQLiteDatabase db = db();
        // For example, an entity with id 7 updates row 7 and gets 7 back; if row 7 was deleted,
        // update affects 0 rows, 7 is put into values, and the insert recreates the row as 7.
        if (entity.getId() > 0) {
            int rows = db.update(DbOpenHelper.TABLE_RECORD, values, WHERE_ID, new String[]{String.valueOf(entity.getId())});
            if (rows > 0) {
                return entity.getId();
            }
            values.put("id", entity.getId());
        }
        // SQLiteDatabase.insert returns the new row id, or -1 on failure; on failure the entity
        // keeps its old id, so a new entity stays at 0.
        long id = db.insert(DbOpenHelper.TABLE_RECORD, null, values);
        if (id > 0) {
            entity.setId(id);
        }
        return id;
    }

    /** All records, newest first. */
    public void getAll(Callback<List<RecordInfoEntity>> callback) {
        // The callback runs on the executor thread and gets an empty list, not null, when the
        // table has no rows.
        executor.execute(() -> callback.onResult(getAllSync()));
    }

    public List<RecordInfoEntity> getAllSync() {
        List<RecordInfoEntity> list = new ArrayList<>();
        // Rows added in the same millisecond are ordered by id, newest first. try-with-resources
        // closes the cursor even when fromCursor throws.
        try (Cursor cursor = db().query(DbOpenHelper.TABLE_RECORD, null, null, null, null, null, "add_time DESC, id DESC")) {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        }
        return list;
    }

    public void get(long id, Callback<RecordInfoEntity> callback) {
        executor.execute(() -> callback.onResult(getSync(id)));
    }

    /** The record with this id, or null. */
    public RecordInfoEntity getSync(long id) {
        // Only the first matching row is read, and an empty cursor gives null.
        try (Cursor cursor = db().query(DbOpenHelper.TABLE_RECORD, null, WHERE_ID, new String[]{String.valueOf(id)}, null, null, null)) {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        }
    }

    /** Deletes the row; answers whether a row was deleted. The audio file is kept. */
    public void delete(long id, Callback<Boolean> callback) {
        executor.execute(() -> {
            boolean deleted = deleteSync(id);
            if (callback != null) {
                callback.onResult(deleted);
            }
        });
    }

    public boolean deleteSync(long id) {
        // delete returns the count of removed rows, so false means no row had this id.
        return db().delete(DbOpenHelper.TABLE_RECORD, WHERE_ID, new String[]{String.valueOf(id)}) > 0;
    }

    public void rename(long id, String title, Callback<Boolean> callback) {
        // The values are built on the caller's thread and passed to the executor task, and only
        // the title column changes.
        ContentValues values = new ContentValues();
        values.put("title", title);
        update(id, values, callback);
    }

    public void updateSummary(long id, String summary, Callback<Boolean> callback) {
        ContentValues values = new ContentValues();
        values.put("summary", summary);
        update(id, values, callback);
    }

    private void update(long id, ContentValues values, Callback<Boolean> callback) {
        executor.execute(() -> {
            // true only when at least one row matched the id, the same rule as deleteSync.
            boolean updated = db().update(DbOpenHelper.TABLE_RECORD, values, WHERE_ID, new String[]{String.valueOf(id)}) > 0;
            if (callback != null) {
                callback.onResult(updated);
            }
        });
    }

    private static ContentValues toValues(RecordInfoEntity e) {
        ContentValues values = new ContentValues();
        values.put("title", e.getTitle());
        values.put("add_time", e.getAddTime());
        values.put("duration", e.getDuration());
        values.put("file_path", e.getFilePath());
        values.put("list_data", e.getListData());
        values.put("text_data", e.getTextData());
        values.put("lang", e.getLang());
        values.put("record_type", e.getRecordType());
        values.put("start_time", e.getStartTime());
        values.put("end_time", e.getEndTime());
        values.put("summary", e.getSummary());
        return values;
    }

    private static RecordInfoEntity fromCursor(Cursor c) {
        RecordInfoEntity e = new RecordInfoEntity();
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent from the
        // result, so every column read here must exist in the table.
        e.setId(c.getLong(c.getColumnIndexOrThrow("id")));
        e.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
        e.setAddTime(c.getLong(c.getColumnIndexOrThrow("add_time")));
        e.setDuration(c.getLong(c.getColumnIndexOrThrow("duration")));
        e.setFilePath(c.getString(c.getColumnIndexOrThrow("file_path")));
        e.setListData(c.getString(c.getColumnIndexOrThrow("list_data")));
        e.setTextData(c.getString(c.getColumnIndexOrThrow("text_data")));
        e.setLang(c.getString(c.getColumnIndexOrThrow("lang")));
        e.setRecordType(c.getInt(c.getColumnIndexOrThrow("record_type")));
        e.setStartTime(c.getLong(c.getColumnIndexOrThrow("start_time")));
        e.setEndTime(c.getLong(c.getColumnIndexOrThrow("end_time")));
        e.setSummary(c.getString(c.getColumnIndexOrThrow("summary")));
        return e;
    }
}
