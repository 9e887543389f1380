/*
 * Stand-in for the app's backend (NOT the real server): used only by the Robolectric tests,
 * which reach it over HTTP(S) on 127.0.0.1 through stubs/hosts.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request as a route sees it. {@link #params} merges the query string,
 * application/x-www-form-urlencoded body fields and multipart/form-data text fields (all UTF-8);
 * a body field replaces a query parameter of the same name. Multipart files go to {@link #files}
 * (field name to bytes) and {@link #fileNames} (field name to the file name the client sent).
 */
public final class Req {
    public final String method;
    /** Host header without the port, e.g. "m.clinic.example". */
    public final String host;
    /** Decoded path, e.g. "/gateway/getDoctorInfo.action". */
    public final String path;
    /** Route name, e.g. "getDoctorInfo". */
    public final String route;
    /** Content-Type header, "" if none. */
    public final String contentType;
    /** Raw request body (never null). */
    public final byte[] body;
    public final Map<String, String> params = new LinkedHashMap<String, String>();
    public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    public final Map<String, String> fileNames = new LinkedHashMap<String, String>();

    private final Map<String, List<String>> headers;
    private JsonObject json;
    private boolean jsonParsed;

    public Req(String method, String host, String path, String rawQuery, Map<String, List<String>> headers,
               byte[] body) {
        this.method = method;
        this.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        this.path = path == null ? "" : path;
        this.route = Backend.routeName(this.path);
        this.headers = headers == null ? Collections.<String, List<String>>emptyMap() : headers;
        this.body = body == null ? new byte[0] : body;
        String ct = header("Content-Type");
        this.contentType = ct == null ? "" : ct;

        parseUrlEncoded(rawQuery);
        String lower = contentType.toLowerCase(Locale.ROOT);
        if (lower.startsWith("multipart/form-data")) {
            parseMultipart();
        } else if (lower.startsWith("application/x-www-form-urlencoded")
                || (lower.isEmpty() && this.body.length > 0 && this.body[0] != '{' && this.body[0] != '[')) {
            parseUrlEncoded(new String(this.body, StandardCharsets.UTF_8));
        }
    }

    /** The parameter, or null if absent. */
    public String p(String name) {
        return params.get(name);
    }

    /** The JSON body if the content type is JSON and the body is a JSON object, else null. */
    public JsonObject json() {
        if (!jsonParsed) {
            jsonParsed = true;
            if (contentType.toLowerCase(Locale.ROOT).contains("json") && body.length > 0) {
                try {
                    JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    if (e.isJsonObject()) {
                        json = e.getAsJsonObject();
                    }
                } catch (RuntimeException e) {
                    System.err.println("[backend] " + route + ": body is not valid JSON: " + e.getMessage());
                }
            }
        }
        return json;
    }

    /** First value of a request header (case-insensitive name), or null. */
    public String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return method + " " + host + path + " " + params + (files.isEmpty() ? "" : " files=" + fileNames);
    }

    private void parseUrlEncoded(String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s; // malformed %-escape: keep it raw
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]*)\"|([^;\\s]+))");
    private static final Pattern NAME = Pattern.compile("(?i);\\s*name\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))");
    private static final Pattern FILENAME = Pattern.compile("(?i);\\s*filename\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))");

    private void parseMultipart() {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) {
            System.err.println("[backend] " + route + ": multipart without boundary");
            return;
        }
        byte[] delim = ("--" + (m.group(1) != null ? m.group(1) : m.group(2))).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelim = ("\r\n" + new String(delim, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int after = pos + delim.length;
            if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') {
                break; // closing delimiter
            }
            int partStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), after);
            if (partStart < 0) {
                break;
            }
            partStart += 2;
            int hEnd = indexOf(body, headerEnd, partStart);
            if (hEnd < 0) {
                break;
            }
            int contentStart = hEnd + 4;
            int contentEnd = indexOf(body, nextDelim, contentStart);
            if (contentEnd < 0) {
                contentEnd = body.length;
            }
            String partHeaders = new String(body, partStart, hEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = new byte[contentEnd - contentStart];
            System.arraycopy(body, contentStart, content, 0, content.length);
            addPart(partHeaders, content);
            pos = contentEnd < body.length ? contentEnd + 2 : -1;
        }
    }

    private void addPart(String partHeaders, byte[] content) {
        String disposition = null;
        for (String line : partHeaders.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) {
                disposition = line.substring(colon + 1);
            }
        }
        if (disposition == null) {
            return;
        }
        String name = group(NAME.matcher(disposition));
        String fileName = group(FILENAME.matcher(disposition));
        if (name == null) {
            return;
        }
        if (fileName != null) {
            files.put(name, content);
            fileNames.put(name, fileName);
        } else {
            params.put(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    private static String group(Matcher m) {
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
