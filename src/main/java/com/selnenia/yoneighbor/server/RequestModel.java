package com.selnenia.yoneighbor.server;

import cz.msebera.android.httpclient.HttpEntity;

/**
 * A server call with a JSON body: its URL and the entity to post.
 */
public class RequestModel {
    private String url;
    private HttpEntity entity;

    public RequestModel(String url, HttpEntity entity) {
        this.url = url;
        this.entity = entity;
    }

    public String getUrl() {
        return url;
    }

    public HttpEntity getEntity() {
        return entity;
    }
}
