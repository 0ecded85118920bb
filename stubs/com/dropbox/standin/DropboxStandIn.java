// Test and start-example stand-in for Dropbox's servers (not Dropbox code): a small HTTP server on
// 127.0.0.1 that serves one local folder over the calls of Dropbox's core API v1 that the app makes
// (account/info, metadata, files, files_put, fileops/delete, fileops/create_folder, delta,
// shared_folders), checks the bearer token it was started with, serves the app-news document at
// /appnews.json and a plain OAuth2 page; the browser's redirect back to the app is the caller's part.
package com.dropbox.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropboxStandIn implements HttpHandler {

    private final File root;
    private final String token;
    private HttpServer server;
    private String appNews = "{}";
    /** Delta cursors are indexes into this list of folder snapshots (lower-cased path → signature). */
    private final List<Map<String, String>> snapshots = new ArrayList<Map<String, String>>();
    /** Per path: the signature last seen and its revision counter. */
    private final Map<String, String> seen = new HashMap<String, String>();
    private final Map<String, Integer> revs = new HashMap<String, Integer>();

    public DropboxStandIn(File root, String token) {
        this.root = root;
        this.token = token;
    }

    /** Starts the server on a free port of 127.0.0.1 and returns the port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getApiUrl() {
        return base() + "/api/1";
    }

    public String getContentUrl() {
        return base() + "/content/1";
    }

    public String getWebUrl() {
        return base() + "/web/1";
    }

    public String getAppNewsUrl() {
        return base() + "/appnews.json";
    }

    public synchronized void setAppNews(String json) {
        appNews = json;
    }

    public synchronized void handle(HttpExchange x) throws IOException {
        try {
            String p = x.getRequestURI().getRawPath();
            Map<String, String> form = parseForm(x.getRequestURI().getRawQuery());
            if (p.equals("/appnews.json")) {
                send(x, 200, appNews);
            } else if (p.equals("/web/1/oauth2/authorize")) {
                send(x, 200, "<html><body><p>Dropbox stand-in: allow " + form.get("client_id")
                        + "? The redirect goes to " + form.get("redirect_uri") + "</p></body></html>");
            } else if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                send(x, 401, "{\"error\": \"invalid access token\"}");
            } else if ("POST".equals(x.getRequestMethod())) {
                form.putAll(parseForm(new String(readAll(x.getRequestBody()), "UTF-8")));
                post(x, p, form);
            } else if (p.equals("/api/1/account/info")) {
                // Account info is fixed here: a 2 GiB quota (2L << 30 = 2,147,483,648), the served
                // folder's total size as normal use, no shared use, and a set uid, email and name,
                // where Dropbox reports the real account.
                JSONObject quota = new JSONObject().put("quota", 2L << 30).put("normal", size(root)).put("shared", 0);
                send(x, 200, new JSONObject().put("uid", 1).put("email", "user@example.com")
                        .put("display_name", "Stand-in User").put("quota_info", quota).toString());
            } else if (p.equals("/api/1/shared_folders")) {
                // Always an empty list of shared folders, whatever the account holds.
                send(x, 200, "[]");
            } else if (p.startsWith("/api/1/metadata/auto")) {
                File f = file(decode(p.substring("/api/1/metadata/auto".length())));
                if (!f.exists()) {
                    send(x, 404, "{\"error\": \"not found\"}");
                    return;
                }
                JSONObject md = metadata(f);
                if (f.isDirectory() && "true".equals(form.get("list"))) {
                    JSONArray contents = new JSONArray();
                    for (File c : f.listFiles())
                        contents.put(metadata(c));
                    md.put("contents", contents);
                }
                send(x, 200, md.toString());
            } else if (p.startsWith("/content/1/files/auto")) {
                File f = file(decode(p.substring("/content/1/files/auto".length())));
                if (!f.isFile()) {
                    send(x, 404, "{\"error\": \"not found\"}");
                    return;
                }
                x.getResponseHeaders().set("x-dropbox-metadata", metadata(f).toString());
                send(x, 200, Files.readAllBytes(f.toPath()));
            } else if (p.startsWith("/content/1/files_put/auto") && "PUT".equals(x.getRequestMethod())) {
                File f = file(decode(p.substring("/content/1/files_put/auto".length())));
                f.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(f);
                out.write(readAll(x.getRequestBody()));
                out.close();
                send(x, 200, metadata(f).toString());
            } else {
                send(x, 404, "{\"error\": \"unknown call\"}");
            }
        } catch (Exception e) {
            send(x, 500, "{\"error\": \"" + e + "\"}");
        }
    }

    private void post(HttpExchange x, String p, Map<String, String> form) throws IOException, JSONException {
        if (p.equals("/api/1/delta")) {
            String cursor = form.get("cursor");
            int index = cursor == null || !cursor.matches("\\d+") ? -1 : Integer.parseInt(cursor);
            boolean reset = index < 0 || index >= snapshots.size();
            Map<String, String> old = reset ? new HashMap<String, String>() : snapshots.get(index);
            Map<String, String> now = new TreeMap<String, String>();
            Map<String, File> files = new HashMap<String, File>();
            snapshot(root, now, files);
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, String> e : now.entrySet()) {
                if (!e.getValue().equals(old.get(e.getKey())))
                    entries.put(new JSONArray().put(e.getKey()).put(metadata(files.get(e.getKey()))));
            }
            for (String path : old.keySet()) {
                if (!now.containsKey(path))
                    entries.put(new JSONArray().put(path).put(JSONObject.NULL));
            }
            snapshots.add(now);
            // has_more is always false, so every change comes in one reply; Dropbox can split a
            // long change list over several calls.
            send(x, 200, new JSONObject().put("entries", entries).put("reset", reset)
                    .put("cursor", String.valueOf(snapshots.size() - 1)).put("has_more", false).toString());
            return;
        }
        File f = form.get("path") == null ? null : file(form.get("path"));
        if (f != null && p.equals("/api/1/fileops/delete")) {
            if (!f.exists()) {
                send(x, 404, "{\"error\": \"not found\"}");
                return;
            }
            JSONObject md = metadata(f).put("is_deleted", true);
            deleteAll(f);
            send(x, 200, md.toString());
        } else if (f != null && p.equals("/api/1/fileops/create_folder")) {
            if (f.exists()) {
                send(x, 403, "{\"error\": \"already exists\"}");
                return;
            }
            f.mkdirs();
            send(x, 200, metadata(f).toString());
        } else {
            send(x, 404, "{\"error\": \"unknown call\"}");
        }
    }

    /** The file under the served folder for a Dropbox path; paths leaving the folder are refused. */
    private File file(String path) throws IOException {
        if (("/" + path + "/").contains("/../"))
            throw new IOException("bad path " + path);
        return new File(root, path);
    }

    private String pathOf(File f) {
        String rel = root.toURI().relativize(f.toURI()).getPath();
        if (rel.endsWith("/"))
            rel = rel.substring(0, rel.length() - 1);
        return "/" + rel;
    }

    private String signature(File f) {
        return f.isDirectory() ? "dir" : f.length() + ":" + f.lastModified();
    }

    /** A counter per path, raised whenever the file's size or time differs from when it was last seen. */
    private String rev(File f) {
        String path = pathOf(f), sig = signature(f);
        if (!sig.equals(seen.get(path))) {
            seen.put(path, sig);
            revs.put(path, revs.containsKey(path) ? revs.get(path) + 1 : 1);
        }
        // The counter lives only in memory, so revisions start again at 1 with each new server,
        // unlike Dropbox's lasting revisions.
        return Integer.toHexString(revs.get(path)) + "0d5a";
    }

    private JSONObject metadata(File f) throws JSONException {
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        long bytes = f.isDirectory() ? 0 : f.length();
        return new JSONObject().put("path", pathOf(f)).put("is_dir", f.isDirectory()).put("bytes", bytes)
                .put("size", bytes + " bytes").put("rev", rev(f)).put("modified", fmt.format(new Date(f.lastModified())))
                .put("root", "dropbox");
    }

    private void snapshot(File dir, Map<String, String> into, Map<String, File> files) {
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            String path = pathOf(children[i]).toLowerCase(Locale.US);
            into.put(path, signature(children[i]));
            files.put(path, children[i]);
            if (children[i].isDirectory())
                snapshot(children[i], into, files);
        }
    }

    private static long size(File f) {
        long total = f.isFile() ? f.length() : 0;
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            total += size(children[i]);
        return total;
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            deleteAll(children[i]);
        f.delete();
    }

    private static String decode(String rawPath) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String seg : rawPath.split("/")) {
            if (seg.length() > 0)
                sb.append('/').append(URLDecoder.decode(seg.replace("+", "%2B"), "UTF-8"));
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static void send(HttpExchange x, int code, String body) throws IOException {
        send(x, code, body.getBytes("UTF-8"));
    }

    private static void send(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }
}
