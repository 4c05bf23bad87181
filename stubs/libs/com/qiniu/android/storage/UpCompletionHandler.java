// Stand-in for the Qiniu upload client's completion callback: the real client can't be used here
// (it looks its upload host up at Qiniu's servers).
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
