/*
 * Fetches one byte range of a url on its own thread and writes it at the same offset in a local
 * file. The state that other threads read is kept in the two volatile fields, and only this thread
 * writes them. isCompleted turns true only after the whole range is written and both streams are
 * closed.
 */
package solbeto.com.utils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads block threadNo (counted from 1) of blockSize bytes of a url into its own place in the
 * file, with an HTTP Range request, so that several threads can fill one file together.
 */
public class FileDownloadThread extends Thread {
    private final URL url;
    private final File file;
    private final int blockSize;
    private final int threadNo;
    /**
     * Grows by each chunk written, so it can be read while the download runs. Only this thread
     * adds to it.
     */
    private volatile int downloadLength = 0;
    /**
     * Stays false if any step throws, and the thread then simply ends, which callers can see
     * through isAlive.
     */
    private volatile boolean isCompleted = false;

    public FileDownloadThread(URL url, File file, int blockSize, int threadNo) {
        this.url = url;
        this.file = file;
        this.blockSize = blockSize;
        this.threadNo = threadNo;
    }

    @Override
    public void run() {
        // The multiplication is done in long so that it cannot overflow. For example, blockSize
        // 1000 and threadNo 2 give bytes 1000 to 1999, and Integer.MAX_VALUE with threadNo 1 gives
        // 0 to 2147483646, which covers the whole file.
        long start = (long) blockSize * (threadNo - 1);
        long end = (long) blockSize * threadNo - 1;
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
            InputStream in = conn.getInputStream();
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // Each thread writes only its own range, so threads sharing one file do not overlap.
            raf.seek(start);
            byte[] buffer = new byte[8192];
            int n;
            // Reads until the server closes the stream, which can be earlier than end when the
            // file is shorter than the range.
            while ((n = in.read(buffer)) != -1) {
                raf.write(buffer, 0, n);
                downloadLength += n;
            }
            raf.close();
            in.close();
            isCompleted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getDownloadLength() {
        return downloadLength;
    }

    public boolean isCompleted() {
        return isCompleted;
    }
}
