/*
 * Downloads an image URL with OkHttp on one background thread, writes it to the app's pictures
 * folder as a .jpg named from the current time, then has the media scanner index it. download runs
 * save on the executor and posts the result to the main thread through MainThreadHandler. One
 * lazily built client serves every download.
 */
package unnamed;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Saves an image from the web into the app's pictures folder and lets the media scanner see it.
 */
public final class ImageDownloader {

    private static final String TAG = "ImageDownloader";

    /** Told on the main thread whether the image was saved, and the saved file (null on failure). */
    public interface Callback {
        void onDownloadFinished(boolean isSuccess, File file);
    }

    /**
     * A single thread runs downloads one after another, in the order they were requested.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static OkHttpClient client;

    private ImageDownloader() {
    }

    /**
     * synchronized, so concurrent first calls build only one client.
     */
    private static synchronized OkHttpClient client() {
        if (client == null) client = new OkHttpClient();
        return client;
    }

    public static void download(Context context, String url, Callback callback) {
        // The application Context is kept instead of the caller's, so a pending download keeps no
        // Activity alive.
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            File file = save(app, url);
            if (callback != null) {
                MainThreadHandler.getInstance().post(() -> callback.onDownloadFinished(file != null, file));
            }
        });
    }

    private static File save(Context context, String url) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when external storage is unavailable; the image then
        // goes under the internal files/pictures folder.
        if (dir == null) dir = new File(context.getFilesDir(), "pictures");
        if (!dir.exists() && !dir.mkdirs()) return null;
        File file = new File(dir, "IMG_" + TimeFormat.formatFileName(System.currentTimeMillis()) + ".jpg");
        Request request = new Request.Builder().url(url).build();
        try (Response response = client().newCall(request).execute()) {
            ResponseBody body = response.body();
            // An error status or a missing body returns null before the output file is ever
            // created.
            if (!response.isSuccessful() || body == null) return null;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
        } catch (IOException | IllegalArgumentException e) {
            Logger.e(TAG, "download failed: " + e.getMessage());
            // A partly written file is removed before null is returned.
            file.delete();
            return null;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return file;
    }
}
