// Stand-in for the Qiniu upload client's ResponseInfo: the real client looks its upload host up at
// Qiniu's servers, which can't be reached here. Holds the HTTP status code (-1 for network/file errors).
package com.qiniu.android.http;

public class ResponseInfo {

    public final int statusCode;

    public ResponseInfo(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isOK() {
        return statusCode == 200;
    }

    @Override
    public String toString() {
        return "ResponseInfo{statusCode=" + statusCode + "}";
    }
}
