/*
 * Turns a Uri into a file path a caller can open. A file Uri is only checked for read access,
 * while a content Uri is copied byte by byte into the cache dir and the copy's path is returned.
 * Every failure ends in an empty string, never an exception.
 */
package util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** A readable file path for a picked or shared Uri. */
public class FilePathUtil {

    /**
     * The path of a file Uri, or for a content Uri a copy of its content in the cache dir
     * (under the name the provider gives); "" when there is no readable file.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.canRead() ? file.getPath() : "";
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return "";
        }
        // The last path segment names the copy when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            return "";
        }
        // Only the last part of the name is kept, so a display name of a/b.pdf gives a copy named
        // b.pdf in the cache dir.
        File copy = new File(context.getCacheDir(), new File(name == null ? "shared_file" : name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return "";
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // A copy cut short by a failed read or write is deleted before the empty answer.
            copy.delete();
            return "";
        }
        return copy.getPath();
    }
}
