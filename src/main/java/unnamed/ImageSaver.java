/*
 * save picks the MIME type from the file name and writes the bytes through copy, either into a new
 * MediaStore entry or into a file under the public Pictures/AI folder. Any IOException or
 * RuntimeException is logged and turned into a null result.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an image file into the gallery: through MediaStore into Pictures/AI (Android 10 and
 * later), or into the public Pictures/AI folder followed by a media scan (earlier versions).
 * Returns where it went, or null when the copy failed.
 */
public final class ImageSaver {

    public static final String TAG = "ImageSaver";
    public static final String ALBUM = "AI";

    private ImageSaver() {
    }

    public static Uri save(Context context, File file) {
        // Null, a missing path or a directory is rejected before any storage is touched.
        if (file == null || !file.isFile()) return null;
        // Only a name ending in .png, in any case, gives image/png; every other name, .gif or
        // .webp included, is labelled image/jpeg.
        String mime = file.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Images.Media.MIME_TYPE, mime);
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + ALBUM);
                // insert creates the gallery entry before any bytes exist, which is why each later
                // failure deletes it again.
                Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (uri == null) return null;
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    if (out == null) {
                        resolver.delete(uri, null, null);
                        return null;
                    }
                    copy(file, out);
                } catch (IOException | RuntimeException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return uri;
            }
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM);
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            // FileOutputStream overwrites an existing file of the same name in Pictures/AI.
            File target = new File(dir, file.getName());
            try (OutputStream out = new FileOutputStream(target)) {
                copy(file, out);
            }
            // The MIME type is passed along so the scanner doesn't have to infer it from the file.
            MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, new String[]{mime}, null);
            return Uri.fromFile(target);
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "save failed: " + e.getMessage());
            return null;
        }
    }

    private static void copy(File file, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks, so a large image is never held in memory all at once.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
