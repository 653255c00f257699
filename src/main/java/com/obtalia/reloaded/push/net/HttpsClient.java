package com.obtalia.reloaded.push.net;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS transport for HttpDownload: opens only https connections (the platform's trust store and
 * host name check apply) and names the app in the User-Agent header.
 */
public class HttpsClient {

    private final String userAgent;

    public HttpsClient(Context context) {
        this.userAgent = context.getPackageName();
    }

    public HttpsURLConnection open(String url) throws IOException {
        URL target = new URL(url);
        if (!"https".equalsIgnoreCase(target.getProtocol())) {
            throw new IOException("Not an https URL: " + url);
        }
        HttpsURLConnection connection = (HttpsURLConnection) target.openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }
}
