// Stand-in for the Dropbox API v2 (RPC endpoints on api.dropboxapi.com, content endpoints on
// content.dropboxapi.com) as the real dropbox-core-sdk calls them: files/upload, files/download,
// files/list_folder(/continue), files/create_folder(_v2), files/delete(_v2) and
// users/get_current_account. Files are kept in a folder on disk (system property stubserver.dropbox,
// default target/dropbox); the account comes from stubs/data/dropbox_account.json. Every call needs a
// bearer token; any token is taken (sign-in is not rebuilt).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

public final class DropboxHandler implements HttpHandler {

    /** System property naming the folder that holds the stored files. */
    public static final String FOLDER = "stubserver.dropbox";
    private static final int PAGE = 100;

    /** Thrown for a Dropbox route error: answered with 409 and this error value. */
    private static final class RouteError extends Exception {
        final JSONObject error;

        RouteError(JSONObject error) {
            this.error = error;
        }

        /** A union member whose value is a union: nested under its tag. */
        RouteError(String tag, JSONObject value) throws JSONException {
            this(tag(tag).put(tag, value));
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                StubServer.sendJson(ex, 401, "{\"error_summary\": \"invalid_access_token/\", "
                        + "\"error\": {\".tag\": \"invalid_access_token\"}}");
                return;
            }
            String route = ex.getRequestURI().getPath().replaceFirst("^/[^/]+/2/", "");
            String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
            byte[] body = StubServer.body(ex);
            String argText = argHeader != null ? argHeader : new String(body, StandardCharsets.UTF_8);
            JSONObject arg = argText.trim().isEmpty() || argText.trim().equals("null") ? new JSONObject() : new JSONObject(argText);
            switch (route) {
                case "users/get_current_account":
                    StubServer.sendJson(ex, 200, StubServer.readData("dropbox_account.json"));
                    break;
                case "files/list_folder":
                    // Options such as recursive and include_deleted are ignored, so only the
                    // folder's direct children are listed, even where the real API would list the
                    // whole subtree.
                    StubServer.sendJson(ex, 200, list(arg.getString("path"), 0, arg.optInt("limit", PAGE)).toString());
                    break;
                case "files/list_folder/continue":
                    JSONObject cursor = new JSONObject(new String(Base64.getDecoder().decode(arg.getString("cursor")), StandardCharsets.UTF_8));
                    StubServer.sendJson(ex, 200, list(cursor.getString("path"), cursor.getInt("offset"), cursor.getInt("limit")).toString());
                    break;
                case "files/create_folder":
                case "files/create_folder_v2":
                    JSONObject folder = createFolder(arg.getString("path"));
                    StubServer.sendJson(ex, 200, route.endsWith("_v2") ? new JSONObject().put("metadata", folder).toString() : folder.toString());
                    break;
                case "files/delete":
                case "files/delete_v2":
                    JSONObject deleted = delete(arg.getString("path"));
                    StubServer.sendJson(ex, 200, route.endsWith("_v2") ? new JSONObject().put("metadata", deleted).toString() : deleted.toString());
                    break;
                case "files/upload":
                    StubServer.sendJson(ex, 200, upload(arg, body).toString());
                    break;
                case "files/download":
                    File file = file(arg.getString("path"));
                    if (!file.isFile()) throw new RouteError("path", tag("not_found"));
                    // header-safe JSON, as the API sends it: non-ASCII as \\uXXXX
                    StringBuilder result = new StringBuilder();
                    for (char c : metadata(file, arg.getString("path")).toString().toCharArray()) {
                        result.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
                    }
                    ex.getResponseHeaders().set("Dropbox-API-Result", result.toString());
                    StubServer.send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                    break;
                default:
                    StubServer.send(ex, 404, "text/plain", ("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RouteError e) {
            JSONObject err = new JSONObject();
            try {
                err.put("error_summary", e.error.getString(".tag") + "/");
                err.put("error", e.error);
            } catch (JSONException ignored) {
                // the error always has its tag
            }
            StubServer.sendJson(ex, 409, err.toString());
        } catch (JSONException e) {
            StubServer.send(ex, 400, "text/plain", ("Error in call: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject tag(String tag) throws JSONException {
        return new JSONObject().put(".tag", tag);
    }

    /** The stored file for an API path ("" for the root, or "/a/b"). */
    private static File file(String path) throws RouteError, JSONException {
        // Only the root ("") or paths that start with "/" are taken here; the real API also
        // accepts "id:" and "rev:" paths, which this stub answers with malformed_path.
        if (!path.isEmpty() && !path.startsWith("/")) throw new RouteError("path", tag("malformed_path"));
        File root = new File(System.getProperty(FOLDER, "target/dropbox"));
        root.mkdirs();
        return new File(root, path);
    }

    private static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** FileMetadata / FolderMetadata, with its ".tag" first as Metadata's union needs. */
    private static JSONObject metadata(File file, String path) throws JSONException {
        JSONObject m = new JSONObject();
        m.put(".tag", file.isDirectory() ? "folder" : "file");
        m.put("name", file.getName());
        // The id here comes from the lower-cased path and rev from the file's modification time;
        // in the real API both are opaque values that the server assigns.
        m.put("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()));
        m.put("path_lower", path.toLowerCase());
        m.put("path_display", path);
        if (!file.isDirectory()) {
            // Both times are the file's own modification time; a client_modified given in the
            // upload argument is ignored, whereas the real API stores and returns it.
            m.put("client_modified", time(file.lastModified()));
            m.put("server_modified", time(file.lastModified()));
            m.put("rev", String.format("%016x", file.lastModified()));
            m.put("size", file.length());
        }
        return m;
    }

    private static JSONObject list(String path, int offset, int limit) throws RouteError, JSONException {
        File dir = file(path);
        if (!dir.exists()) throw new RouteError("path", tag("not_found"));
        if (!dir.isDirectory()) throw new RouteError("path", tag("not_folder"));
        String[] names = dir.list();
        Arrays.sort(names);
        JSONArray entries = new JSONArray();
        for (int i = offset; i < names.length && i < offset + limit; i++) {
            entries.put(metadata(new File(dir, names[i]), path + "/" + names[i]));
        }
        String cursor = new JSONObject().put("path", path).put("offset", offset + limit).put("limit", limit).toString();
        return new JSONObject().put("entries", entries)
                .put("cursor", Base64.getEncoder().encodeToString(cursor.getBytes(StandardCharsets.UTF_8)))
                .put("has_more", offset + limit < names.length);
    }

    private static JSONObject createFolder(String path) throws RouteError, JSONException {
        File dir = file(path);
        if (dir.exists()) {
            throw new RouteError("path", tag("conflict").put("conflict", tag(dir.isDirectory() ? "folder" : "file")));
        }
        if (!dir.mkdirs()) throw new RouteError("path", tag("no_write_permission"));
        JSONObject m = metadata(dir, path);
        m.remove(".tag");
        return m;
    }

    private static JSONObject delete(String path) throws RouteError, JSONException {
        File file = file(path);
        if (path.isEmpty() || !file.exists()) throw new RouteError("path_lookup", tag("not_found"));
        JSONObject m = metadata(file, path);
        deleteTree(file);
        return m;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    private static JSONObject upload(JSONObject arg, byte[] data) throws RouteError, JSONException, IOException {
        String path = arg.getString("path");
        File file = file(path);
        Object mode = arg.opt("mode");
        // Any mode other than add overwrites here, and an update mode's rev is never compared with
        // the stored one, unlike the real API, which refuses a rev that does not match.
        String tag = mode instanceof JSONObject ? ((JSONObject) mode).getString(".tag") : mode == null ? "add" : mode.toString();
        if (file.isDirectory() || (file.exists() && tag.equals("add"))) {
            // a struct member (UploadWriteFailed): its fields sit beside the tag
            JSONObject reason = tag("conflict").put("conflict", tag(file.isDirectory() ? "folder" : "file"));
            throw new RouteError(tag("path").put("reason", reason).put("upload_session_id", "none"));
        }
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            throw new RouteError(tag("path").put("reason", tag("conflict").put("conflict", tag("file_ancestor")))
                    .put("upload_session_id", "none"));
        }
        Files.write(file.toPath(), data);
        JSONObject m = metadata(file, path);
        m.remove(".tag");
        return m;
    }
}
