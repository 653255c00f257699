package com.obtalia.reloaded.networking;

import com.obtalia.reloaded.push.net.HttpsClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One blocking HTTP download: a POST request (URL, form parameters) run on the calling thread.
 * Failures are not thrown but reported by the result: getSuccess() is false when the server could
 * not be reached or answered with a status other than 2xx. Call it off the main thread.
 */
public class HttpDownload {

    private static final int TIMEOUT_MS = 30000;

    private final HttpsClient httpsClient;
    private final HttpDownloadRequest request;

    /**
     * Plain transport: the connection is whatever the URL's scheme gives.
     */
    public HttpDownload(HttpDownloadRequest request) {
        this(null, request);
    }

    /**
     * The connection is opened by the given HTTPS client, which only accepts https URLs.
     */
    public HttpDownload(HttpsClient httpsClient, HttpDownloadRequest request) {
        this.httpsClient = httpsClient;
        this.request = request;
    }

    public HttpDownloadResult startSync() {
        HttpURLConnection connection = null;
        try {
            String form = request.encodeParams();
            String url = request.url;
            connection = httpsClient != null ? httpsClient.open(url) : (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            byte[] body = form.getBytes("UTF-8");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            boolean success = status >= 200 && status < 300;
            InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
            return new HttpDownloadResult(success, in == null ? new byte[0] : readAll(in));
        } catch (IOException e) {
            return new HttpDownloadResult(false, new byte[0]);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * What to download: the URL and the form parameters, sent in the body of a POST. The request
     * is always a POST; the method parameter stays for the callers, which pass 2 (POST).
     */
    public static class HttpDownloadRequest {
        private final String url;
        private final List<String[]> params = new ArrayList<>();

        public HttpDownloadRequest(String url, short method) {
            this.url = url;
        }

        public void addPostParam(String name, String value) {
            params.add(new String[]{name, value == null ? "" : value});
        }

        private String encodeParams() throws UnsupportedEncodingException {
            StringBuilder form = new StringBuilder();
            for (String[] p : params) {
                if (form.length() != 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
            }
            return form.toString();
        }
    }

    /**
     * The outcome of a download: whether it succeeded (a 2xx answer came) and the body.
     */
    public static class HttpDownloadResult {
        private final boolean success;
        private final byte[] data;

        HttpDownloadResult(boolean success, byte[] data) {
            this.success = success;
            this.data = data;
        }

        public boolean getSuccess() {
            return success;
        }

        public String getStringData() {
            try {
                return new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new String(data);
            }
        }
    }
}
