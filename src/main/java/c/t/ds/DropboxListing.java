/*
 * Gives each endpoint one method that builds the URL or form body, sends it through call, and
 * turns the JSON reply into a plain Entry, Delta or AccountInfo holder. call sets the bearer
 * header and the timeouts, streams a form or file body at fixed length, and turns any status of
 * 400 or above into an IOException. getMetadata relies on the status code at the end of that
 * exception's message. Paths go into URLs segment by segment through encodePath and into form
 * bodies whole through form. text closes each reply stream it reads, including on failure.
 */
package c.t.ds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dropbox core API v1 over HTTP with the session's OAuth2 bearer token.
 * Every HTTP error throws an IOException whose message ends with the status code.
 */
public class DropboxListing {

    /**
     * modified holds epoch milliseconds and is 0 when the reply has no date; rev is null when
     * absent.
     */
    public static class Entry {
        public String path;
        public boolean isDir;
        public long bytes;
        public String rev;
        public long modified;
    }

    /**
     * changedPaths are lower-cased; cursor is null when the reply has none.
     */
    public static class Delta {
        public String cursor;
        public boolean reset, hasMore;
        public List<String> changedPaths;
    }

    public static class AccountInfo {
        public long uid;
        public String email;
        /**
         * uid and the three byte counts are 0 when missing; email is null when missing.
         */
        public long quota, normal, shared;
    }

    /**
     * Public so callers can pick the per-user cursor store; it is not sent in any request.
     */
    public final long userId;
    private final String apiUrl, contentUrl, token;

    public DropboxListing(String apiUrl, String contentUrl, String token, long userId) {
        this.apiUrl = apiUrl;
        this.contentUrl = contentUrl;
        this.token = token;
        this.userId = userId;
    }

    /** Metadata of one file or folder, null when it does not exist. */
    public Entry getMetadata(String path) throws IOException {
        try {
            // list=false asks for the item itself, without folder contents.
            JSONObject o = json(call("GET", apiUrl + "/metadata/auto" + encodePath(path) + "?list=false", null, null));
            // An entry marked deleted counts as absent, the same as a 404.
            return o.optBoolean("is_deleted") ? null : toEntry(o);
        } catch (IOException e) {
            // Relies on call's message ending in the status code, as in "Dropbox error 404". Any
            // other error is thrown on.
            if (e.getMessage() != null && e.getMessage().endsWith(" 404"))
                return null;
            throw e;
        }
    }

    public List<Entry> listFolder(String path) throws IOException {
        // A missing contents array gives an empty list; children marked deleted are skipped.
        JSONArray contents = json(call("GET", apiUrl + "/metadata/auto" + encodePath(path) + "?list=true", null, null)).optJSONArray("contents");
        List<Entry> result = new ArrayList<Entry>();
        for (int i = 0; contents != null && i < contents.length(); i++) {
            JSONObject o = contents.optJSONObject(i);
            if (!o.optBoolean("is_deleted"))
                result.add(toEntry(o));
        }
        return result;
    }

    public void download(String path, File dest) throws IOException {
        // dest is created or overwritten with the response body.
        HttpURLConnection conn = call("GET", contentUrl + "/files/auto" + encodePath(path), null, null);
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(dest);
        try {
            copy(in, out);
        } finally {
            out.close();
            in.close();
        }
        // The metadata header sets the local file's modified time to the server's. A malformed
        // header is only logged, but a bad date inside a well-formed header throws IOException
        // from toEntry.
        String meta = conn.getHeaderField("x-dropbox-metadata");
        if (meta != null) {
            try {
                dest.setLastModified(toEntry(new JSONObject(meta)).modified);
            } catch (JSONException e) {
                AppLog.warn("Bad metadata header for {}: {}", path, meta);
            }
        }
    }

    public Entry upload(File src, String path) throws IOException {
        // overwrite=true replaces any file already at that path.
        return toEntry(json(call("PUT", contentUrl + "/files_put/auto" + encodePath(path) + "?overwrite=true", src, null)));
    }

    public void delete(String path) throws IOException {
        // The reply is not parsed, only closed once the request has succeeded.
        call("POST", apiUrl + "/fileops/delete", null, form(path)).getInputStream().close();
    }

    public Entry createFolder(String path) throws IOException {
        return toEntry(json(call("POST", apiUrl + "/fileops/create_folder", null, form(path))));
    }

    public Delta delta(String cursor) throws IOException {
        // An empty string is still a form body, so with no cursor the POST goes out with length 0
        // and a form content type.
        String body = cursor == null ? "" : "cursor=" + URLEncoder.encode(cursor, "UTF-8");
        JSONObject o = json(call("POST", apiUrl + "/delta", null, body));
        Delta d = new Delta();
        d.cursor = o.optString("cursor", null);
        d.reset = o.optBoolean("reset");
        d.hasMore = o.optBoolean("has_more");
        d.changedPaths = new ArrayList<String>();
        JSONArray entries = o.optJSONArray("entries");
        for (int i = 0; entries != null && i < entries.length(); i++)
            d.changedPaths.add(entries.optJSONArray(i).optString(0).toLowerCase(Locale.US));
        return d;
    }

    public AccountInfo accountInfo() throws IOException {
        JSONObject o = json(call("GET", apiUrl + "/account/info", null, null));
        JSONObject q = o.optJSONObject("quota_info");
        AccountInfo a = new AccountInfo();
        a.uid = o.optLong("uid");
        a.email = o.optString("email", null);
        if (q != null) {
            a.quota = q.optLong("quota");
            a.normal = q.optLong("normal");
            a.shared = q.optLong("shared");
        }
        return a;
    }

    /** Paths of the shared folders (their names where no path is given). */
    public List<String> sharedFolders() throws IOException {
        JSONArray arr;
        try {
            // This endpoint replies with a JSON array rather than an object, so it is parsed here
            // instead of through json().
            arr = new JSONArray(text(call("GET", apiUrl + "/shared_folders", null, null).getInputStream()));
        } catch (JSONException e) {
            throw new IOException("Bad Dropbox response: " + e.getMessage());
        }
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Falls back to shared_folder_name, and to an empty string when neither key is
            // present.
            result.add(o.optString("path", o.optString("shared_folder_name")));
        }
        return result;
    }

    private static String form(String path) throws IOException {
        // Form paths are encoded whole, slashes included, so "/a b" becomes path=%2Fa+b.
        return "root=auto&path=" + URLEncoder.encode(path, "UTF-8");
    }

    /** "/a b/c" becomes "/a%20b/c": each segment URL-encoded. */
    private static String encodePath(String path) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Empty segments from leading, doubled or trailing slashes are skipped: "//a//" gives
        // "/a", and an empty path or "/" gives "/".
        for (String seg : path.split("/")) {
            if (seg.length() > 0)
                sb.append('/').append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    private HttpURLConnection call(String method, String url, File upload, String formBody) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", "Bearer " + token);
        if (upload != null || formBody != null) {
            conn.setDoOutput(true);
            byte[] body = formBody == null ? null : formBody.getBytes("UTF-8");
            // With a form body, its UTF-8 byte length is declared; otherwise the upload file's
            // length is.
            conn.setFixedLengthStreamingMode(body == null ? upload.length() : body.length);
            conn.setRequestProperty("Content-Type", body == null ? "application/octet-stream" : "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            try {
                if (body != null) {
                    out.write(body);
                } else {
                    InputStream in = new FileInputStream(upload);
                    try {
                        copy(in, out);
                    } finally {
                        in.close();
                    }
                }
            } finally {
                out.close();
            }
        }
        // Sends the request if nothing has been sent yet, as for GETs without a body.
        int code = conn.getResponseCode();
        // At 400 and above the connection is closed and an exception thrown. Lower codes hand the
        // open connection to the caller to read.
        if (code >= 400) {
            conn.disconnect();
            throw new IOException("Dropbox error " + code);
        }
        return conn;
    }

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String text(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            copy(in, bos);
            return bos.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // Stops at end of stream (-1). With a non-empty buffer, read never returns 0.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
    }

    private static JSONObject json(HttpURLConnection conn) throws IOException {
        try {
            // A reply that is not a JSON object turns into an IOException, so callers handle a
            // single exception type.
            return new JSONObject(text(conn.getInputStream()));
        } catch (JSONException e) {
            throw new IOException("Bad Dropbox response: " + e.getMessage());
        }
    }

    private static Entry toEntry(JSONObject o) throws IOException {
        Entry e = new Entry();
        e.path = o.optString("path");
        e.isDir = o.optBoolean("is_dir");
        e.bytes = o.optLong("bytes");
        e.rev = o.optString("rev", null);
        String modified = o.optString("modified", null);
        if (modified != null) {
            try {
                // The pattern expects English day and month names and a numeric zone. A new
                // formatter is made each time because SimpleDateFormat is not thread-safe.
                e.modified = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(modified).getTime();
            } catch (ParseException ex) {
                throw new IOException("Bad Dropbox date: " + modified);
            }
        }
        return e;
    }
}
