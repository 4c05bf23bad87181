/*
 * Measures and empties the app's internal cache directory and its external one, and reads the
 * external one only while storage is mounted. The size is summed over every file, with
 * subdirectories walked recursively, and is then turned into a short text with B, KB or MB.
 */
package solbeto.com.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Size and removal of the app's caches: the internal cache and, when mounted, the external one.
 */
public class DataCleanManager {

    public static String getTotalCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            size += getFolderSize(context.getExternalCacheDir());
        }
        // For example, 1536 bytes gives "1.50KB" and 3145728 gives "3.00MB".
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        CleanUtils.cleanDirectory(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Only the contents are removed, so both cache directories are still there for later
            // writes.
            CleanUtils.cleanDirectory(context.getExternalCacheDir());
        }
    }

    private static long getFolderSize(File file) {
        File[] files = file == null ? null : file.listFiles();
        if (files == null) {
            // A null directory counts as 0. A path that cannot be listed, such as a plain file,
            // counts as its own length.
            return file == null ? 0 : file.length();
        }
        long size = 0;
        for (File child : files) {
            size += child.isDirectory() ? getFolderSize(child) : child.length();
        }
        return size;
    }

    private static String getFormatSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // String.format uses the default locale, so some languages show a comma instead of a
            // point.
            return String.format("%.2fKB", size / 1024.0);
        }
        return String.format("%.2fMB", size / 1024.0 / 1024.0);
    }
}
