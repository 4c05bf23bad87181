package solbeto.com.utils;

import java.io.File;

public class CleanUtils {

    /**
     * Deletes everything inside the directory and keeps the directory itself.
     */
    public static void cleanDirectory(File directory) {
        File[] files = directory == null ? null : directory.listFiles();
        // null when the argument is null, not a directory or not readable; then nothing is
        // deleted.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Emptied first, because delete fails on a directory that still holds files.
                cleanDirectory(file);
            }
            file.delete();
        }
    }
}
