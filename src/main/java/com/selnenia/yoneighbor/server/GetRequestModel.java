package com.selnenia.yoneighbor.server;

import com.loopj.android.http.RequestParams;

/**
 * A server call sent as query, form or multipart parameters: its URL and the parameters.
 */
public class GetRequestModel {
    private String url;
    private RequestParams params;

    public GetRequestModel(String url, RequestParams params) {
        this.url = url;
        this.params = params;
    }

    public String getUrl() {
        return url;
    }

    public RequestParams getParams() {
        return params;
    }
}
