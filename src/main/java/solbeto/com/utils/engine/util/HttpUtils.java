/*
 * Sends form-encoded requests with HttpURLConnection. post puts the encoded map in the body and
 * get appends it to the URL. Both go through request, which runs the call on a new thread and
 * posts the outcome to the main looper. The JSON type to parse comes from the callback's generic
 * superclass. A null result, from any non-200 status, an exception or a parse that yields nothing,
 * becomes onError.
 */
package solbeto.com.utils.engine.util;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Requests to the app's server. Each runs on its own thread; the JSON answer is read with Gson into
 * the callback's type argument and handed to the callback on the main thread. A failed request or
 * an answer that cannot be read calls onError.
 */
public class HttpUtils {

    public <T> void post(Map<String, String> params, String url, HttpCallBack<T> callBack) {
        request("POST", url, encode(params), callBack);
    }

    public <T> void get(Map<String, String> params, String url, HttpCallBack<T> callBack) {
        request("GET", url + "?" + encode(params), null, callBack);
    }

    private <T> void request(final String method, final String url, final String body, final HttpCallBack<T> callBack) {
        // Created on the calling thread but bound to the main looper, so callbacks run on the main
        // thread whichever thread calls post or get.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    // Only POST has a body. For GET, doOutput stays off, so the connection remains
                    // a plain GET.
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Reads T from the callback's direct superclass, so the callback must be a
                        // subclass that names T, such as an anonymous HttpCallBack<Model>.
                        // Otherwise the cast throws, the catch below takes it, and onError runs.
                        Type type = ((ParameterizedType) callBack.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
                        result = new Gson().fromJson(read(conn.getInputStream()), type);
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final T answer = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer == null) {
                            callBack.onError();
                        } else {
                            callBack.onSuccess(answer);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Joins key=value pairs with '&', URL-encoding both in UTF-8 and sending a null value as
     * empty. An empty map gives an empty string, and {a: "x y"} gives "a=x+y".
     */
    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * Reads the whole stream into memory in 4 KB chunks and decodes it as UTF-8 only at the end,
     * so multibyte characters split across chunks stay intact.
     */
    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
