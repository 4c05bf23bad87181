package solbeto.com.utils;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The page image cache. A page is kept in the file the readers look for: the MD5 of its id plus
 * ".jpg", joined to the external cache directory's path.
 */
public class CachefileYc {
    /**
     * One download per findandsave call, in call order; null where the file was already cached.
     */
    public static List<FileDownloadThread> allFileDownloadThread = Collections.synchronizedList(new ArrayList<FileDownloadThread>());

    /**
     * Lowercase hex, padded to 32 characters: BigInteger drops leading zeros, so a digest starting
     * with byte 0x0a would otherwise give 31.
     */
    public static String GetMD5Code(String str) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Java requires MD5 and UTF-8, so this only wraps checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the cached file's address when the image is saved already; else starts saving it and
     * returns the url, so the caller can show it at once.
     */
    public static String findandsave(Context context, String url, String name, String ext) {
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            file = new File(context.getExternalCacheDir() + name + ext);
        } else {
            file = new File("/sdcard/android/data/solbeto.com/cache/" + name + ext);
        }
        if (file.exists()) {
            // The null keeps indexes equal to the call order, so isCompleted(num) finds the
            // download of the num-th call.
            allFileDownloadThread.add(null);
            return "file://" + file.getAbsolutePath();
        }
        try {
            // One block of Integer.MAX_VALUE bytes as thread 1 asks for bytes 0 to 2147483646,
            // which is the whole file in a single thread.
            FileDownloadThread thread = new FileDownloadThread(new URL(url), file, Integer.MAX_VALUE, 1);
            // Added before start, so isCompletedall sees the download as soon as it runs.
            allFileDownloadThread.add(thread);
            thread.start();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /** A download that failed has ended too: the page is then loaded from its url when shown. */
    public static boolean isCompleted(int num) {
        // num must be below the number of findandsave calls so far; otherwise get throws.
        FileDownloadThread thread = allFileDownloadThread.get(num);
        return thread == null || thread.isCompleted() || !thread.isAlive();
    }

    public static boolean isCompletedall() {
        // Iterating a synchronized list needs its lock held by hand; add calls wait meanwhile.
        synchronized (allFileDownloadThread) {
            for (FileDownloadThread thread : allFileDownloadThread) {
                if (thread != null && !thread.isCompleted() && thread.isAlive()) {
                    return false;
                }
            }
        }
        return true;
    }
}
