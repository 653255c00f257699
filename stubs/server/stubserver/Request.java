package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * One call to the server, its parameters read from the query string and the body (JSON, form or
 * multipart) into one map whose keys are matched without case. Uploaded files are kept apart.
 */
public class Request {
    private final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    Request(HttpExchange exchange) throws IOException {
        parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (body.length == 0) {
            return;
        }
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", ""));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        } else {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                JsonObject json = new JsonParser().parse(text).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    JsonElement v = e.getValue();
                    params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.isJsonNull() ? null : v.toString());
                }
            }
        }
    }

    private void parseForm(String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(k, v);
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : latin.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            java.util.regex.Matcher fileName = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (fileName.find()) {
                fileParts.add(new FilePart(name.group(1), fileName.group(1), bytes));
            } else {
                params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public boolean has(String key) {
        return params.get(key) != null && !params.get(key).isEmpty();
    }

    /** The text under the key, or "" when it was not sent. */
    public String str(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    /** The whole number under the key (a number or numeric text, "25.0" included), or the default. */
    public int integer(String key, int otherwise) {
        try {
            return (int) Double.parseDouble(str(key).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    public double number(String key, double otherwise) {
        try {
            return Double.parseDouble(str(key).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    public boolean bool(String key) {
        String v = str(key).trim();
        return v.equalsIgnoreCase("true") || v.equals("1");
    }

    /** The session token, under any of the spellings the app uses. */
    public String userToken() {
        for (String k : new String[]{"userToken", "loggedInUserToken"}) {
            if (has(k)) {
                return str(k);
            }
        }
        return "";
    }

    /** One uploaded file part; several may share a name (the app sends its photos all as "images"). */
    public static final class FilePart {
        public final String name;
        public final String fileName;
        public final byte[] data;

        FilePart(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }
    }

    private final java.util.List<FilePart> fileParts = new java.util.ArrayList<>();

    /** Every uploaded file part in the order sent, those sharing a name included. */
    public java.util.List<FilePart> fileParts() {
        return fileParts;
    }

    /** The last file part sent under the name (matched without case), or null. */
    public FilePart file(String name) {
        FilePart found = null;
        for (FilePart part : fileParts) {
            if (part.name.equalsIgnoreCase(name)) {
                found = part;
            }
        }
        return found;
    }

    public Map<String, String> params() {
        return params;
    }
}
