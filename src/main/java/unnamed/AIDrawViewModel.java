package unnamed;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.reflect.TypeToken;
import com.selviro.ai.R;
import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.data.ASRData;
import com.selviro.ai.data.ErrorMsg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Behind AIDrawActivity: the drawing chat (prompt rows, type 0, and image rows, type 1, whose PNG
 * is kept under files/ai_draw), kept across visits in the "ai_draw" preferences. insertMessage
 * starts drawing a prompt (one at a time) and its picture fills the row with that id;
 * saveMessage adds or updates a row. Speech input goes to getDrawText.
 */
public class AIDrawViewModel extends AndroidViewModel {

    public static final String TAG = "AIDrawViewModel";
    public static final int TYPE_PROMPT = 0;
    public static final int TYPE_IMAGE = 1;
    private static final String PREFS = "ai_draw";
    private static final String KEY_HISTORY = "history";

    private final List<AIChatListItem> items = new ArrayList<>();
    private final MutableLiveData<List<AIChatListItem>> chatList = new MutableLiveData<>();
    private final MutableLiveData<ASRData> drawText = new MutableLiveData<>();
    private final AiDrawClient drawClient = new AiDrawClient();
    private AsrModel2 asrModel;
    private volatile boolean running;
    private String drawingId;

    public AIDrawViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<List<AIChatListItem>> getChatList() {
        return chatList;
    }

    public LiveData<ASRData> getDrawText() {
        return drawText;
    }

    /** Usage type 7 is a drawing; the usage check answers the callback. */
    public void checkUsage(int type, UsageChecker.Callback callback) {
        UsageChecker.getInstance().check(type, callback);
    }

    public boolean isRunning() {
        return running;
    }

    /** Starts drawing text; its picture goes to the row id. False while a drawing runs. */
    public synchronized boolean insertMessage(String id, String text) {
        if (running || TextUtils.isEmpty(text)) return false;
        running = true;
        drawingId = id;
        drawClient.draw(text, new AiDrawClient.DrawCallback() {
            @Override
            public void onImage(byte[] png) {
                MainThreadHandler.getInstance().post(() -> finishDrawing(id, png));
            }

            @Override
            public void onError(ErrorMsg error) {
                Logger.e(TAG, "draw failed: " + error.getMessage());
                MainThreadHandler.getInstance().post(() -> finishDrawing(id, null));
            }
        });
        return true;
    }

    private synchronized void finishDrawing(String id, byte[] png) {
        if (!id.equals(drawingId)) return;
        drawingId = null;
        running = false;
        String path = png == null ? null : writeImage(id, png);
        AIChatListItem item = new AIChatListItem(id, TYPE_IMAGE,
                path == null ? getApplication().getString(R.string.chat_draw_failed) : "");
        item.setFilePath(path);
        put(item);
    }

    private String writeImage(String id, byte[] png) {
        File dir = new File(getApplication().getFilesDir(), "ai_draw");
        File file = new File(dir, id + ".png");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger.e(TAG, "write image failed: " + e.getMessage());
            return null;
        }
    }

    /** Adds a row of this type, or replaces the text of the row that has this id. */
    public synchronized void saveMessage(String id, int type, String text) {
        AIChatListItem item = new AIChatListItem(id, type, text);
        put(item);
    }

    private void put(AIChatListItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getSid().equals(item.getSid())) {
                items.set(i, item);
                store();
                return;
            }
        }
        items.add(item);
        store();
    }

    private void store() {
        prefs().edit().putString(KEY_HISTORY, Json.toJson(items)).apply();
        chatList.postValue(new ArrayList<>(items));
    }

    private SharedPreferences prefs() {
        return getApplication().getSharedPreferences(PREFS, 0);
    }

    /** Shows the drawing chat kept from earlier visits. */
    public synchronized void loadHistory() {
        items.clear();
        String json = prefs().getString(KEY_HISTORY, null);
        if (!TextUtils.isEmpty(json)) {
            List<AIChatListItem> saved = Json.fromJson(json, new TypeToken<List<AIChatListItem>>() {
            });
            if (saved != null) items.addAll(saved);
        }
        chatList.postValue(new ArrayList<>(items));
    }

    /** Empties the drawing chat and deletes its pictures. */
    public synchronized void clearHistory() {
        cancelDrawing();
        for (AIChatListItem item : items) {
            if (!TextUtils.isEmpty(item.getFilePath())) {
                new File(item.getFilePath()).delete();
            }
        }
        items.clear();
        store();
    }

    public void startListening() {
        if (asrModel == null) {
            asrModel = AppSettings.getInstance().isUseMicrosoftTranslation() ? new AzureAsrModel() : new AsrClient();
            asrModel.setResultListener(drawText::postValue);
            asrModel.setErrorListener(error -> Logger.e(TAG, "ASR error: " + error.getMessage()));
        }
        asrModel.start();
    }

    public void stopListening() {
        if (asrModel != null && asrModel.isRunning()) {
            asrModel.stop();
        }
    }

    private void cancelDrawing() {
        drawClient.cancel();
        String id = drawingId;
        drawingId = null;
        running = false;
        if (id != null) {
            put(new AIChatListItem(id, TYPE_IMAGE, getApplication().getString(R.string.chat_draw_failed)));
        }
    }

    /** Leaving the screen stops listening and drops a drawing still running. */
    public synchronized void release() {
        stopListening();
        cancelDrawing();
    }

    @Override
    protected void onCleared() {
        drawClient.cancel();
        if (asrModel != null) asrModel.release();
    }
}
