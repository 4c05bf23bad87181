// Stand-in for the Qiniu UploadManager: the real one looks its upload host up over https at Qiniu's servers,
// which can't be reached here. POSTs the bytes to a fixed plain-http endpoint and reports on the main thread.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UploadManager {

    private static final String UPLOAD_URL = "http://upload.example/upload";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UploadManager() {
    }

    /**
     * The options argument is ignored in this stub, whereas the Qiniu client reads upload options
     * such as extra parameters and a progress callback from it.
     */
    public void put(final String filePath, final String key, final String token,
                    final UpCompletionHandler handler, Object options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                try {
                    data = readFile(filePath);
                } catch (IOException | RuntimeException e) {
                    deliver(handler, key, -1, null);
                    return;
                }
                upload(data, key, token, handler);
            }
        }, "UploadManager").start();
    }

    public void put(final byte[] data, final String key, final String token,
                    final UpCompletionHandler handler, Object options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (data == null) {
                    deliver(handler, key, -1, null);
                } else {
                    upload(data, key, token, handler);
                }
            }
        }, "UploadManager").start();
    }

    private void upload(byte[] data, String key, String token, UpCompletionHandler handler) {
        HttpURLConnection conn = null;
        try {
            // Key and token travel as query parameters of one raw POST here; the Qiniu client's
            // form upload sends them as fields of a multipart form.
            URL url = new URL(UPLOAD_URL + "?key=" + encode(key) + "&token=" + encode(token));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            JSONObject json = null;
            if (in != null) {
                try {
                    json = new JSONObject(new String(readAll(in), "UTF-8"));
                } catch (Exception e) {
                    json = null;
                } finally {
                    in.close();
                }
            }
            deliver(handler, key, code, json);
        } catch (IOException | RuntimeException e) {
            deliver(handler, key, -1, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void deliver(final UpCompletionHandler handler, final String key, final int code,
                         final JSONObject json) {
        if (handler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.complete(key, new ResponseInfo(code), json);
            }
        });
    }

    private static String encode(String s) throws IOException {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }

    private static byte[] readFile(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IOException("no file");
        }
        InputStream in = new FileInputStream(path);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }
}
