/*
 * Async HTTP client whose addHeader also adds a JSON Content-Type header every time another header
 * is added.
 */
package com.selnenia.yoneighbor.server;

import com.loopj.android.http.AsyncHttpClient;

public class MyHttpClient extends AsyncHttpClient {

    public void setTimeout(int value) {
        super.setTimeout(value);
    }

    public void addHeader(String header, String value) {
        super.addHeader(header, value);
        super.addHeader("Content-Type", "application/json");
    }

}
