/*
 * Stand-in camera, for running the app's camera import under Robolectric (see CameraServer): its JSON-RPC
 * services, answering what this project's client (com.example.sony.cameraremote.SimpleRemoteApi) sends.
 *
 * A call is {"method": name, "params": [...], "id": n}; the reply {"result": [...], "id": n} or
 * {"error": [code, "message"], "id": n}.
 *   "camera" service:
 *     getEvent              [] -> [{"cameraStatus": status, "storageId": id}]. The status starts as "IDLE" and is
 *                           "ContentsTransfer" after setCameraFunction("Contents Transfer").
 *     setCameraFunction     ["Contents Transfer" | "Remote Shooting"] -> [0]
 *     getCameraFunction     [] -> ["Contents Transfer" | "Remote Shooting"]; until the enableMethods handshake has
 *                           been made it answers error 403 (unless setAuthRequired(false)).
 *     enableMethods         [{"sg": ""}] -> [{"dg": random text}]; then [{"sg": sg}] with
 *                           sg = Base64(SHA-256("CAMERA_AUTH_SECRET_PLACEHOLDER" + dg)) without "=" and line
 *                           breaks -> [{"dg": ""}] (handshake made); a wrong sg -> error 401.
 *     getStorageInformation [] -> [[{"storageID": id}]]
 *   "avContent" service (only when the camera has it):
 *     getContentCount       [{"view": "date", "uri": storage}] -> [{"count": number of date folders}];
 *                           [{"view": "date", "uri": folder, "type": [kinds]}] -> [{"count": files of those kinds}]
 *     getContentList        the same plus "stIdx", "cnt" (at most the page size, 100 unless set) and "sort"
 *                           ("descending", the default, or "ascending"): on the storage
 *                           [[{"uri": storage + "?date=yyyy-MM-dd", "title": date, "contentKind": "directory"}, ...]];
 *                           on a folder [[{"uri", "title", "contentKind", "createdTime",
 *                           "content": {"original": [{"fileName", "url"}], "thumbnailUrl", "smallUrl",
 *                           "largeUrl"}}, ...]].
 * Storage id "storage:memoryCard1"; "No Media" when setMediaPresent(false) (the card then lists nothing).
 */
package com.dranoto.host.camera;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

final class CameraApi {

    static final String SERVICE_CAMERA = "camera";
    static final String SERVICE_AV_CONTENT = "avContent";

    static final String STATUS_IDLE = "IDLE";
    static final String STATUS_CONTENTS_TRANSFER = "ContentsTransfer";
    static final String FUNCTION_CONTENTS_TRANSFER = "Contents Transfer";
    static final String FUNCTION_REMOTE_SHOOTING = "Remote Shooting";

    static final String STORAGE_ID = "storage:memoryCard1";
    static final String NO_MEDIA = "No Media";
    static final int MAX_COUNT = 100;

    private static final String AUTH_PREFIX = "CAMERA_AUTH_SECRET_PLACEHOLDER";
    private static final String DATE_KEY = "?date=";

    private static final int ERROR_ANY = 1;
    private static final int ERROR_ILLEGAL_ARGUMENT = 3;
    private static final int ERROR_NO_SUCH_METHOD = 12;
    private static final int ERROR_UNAUTHORIZED = 401;
    private static final int ERROR_FORBIDDEN = 403;

    private final CameraServer server;
    private final CameraContents contents;
    private final SecureRandom random = new SecureRandom();

    private String status = STATUS_IDLE;
    private boolean authRequired = true;
    private boolean authenticated = false;
    private String pendingDg;
    private boolean mediaPresent = true;

    CameraApi(CameraServer server, CameraContents contents) {
        this.server = server;
        this.contents = contents;
    }

    synchronized void setStatus(String status) {
        this.status = status;
    }

    synchronized String getStatus() {
        return status;
    }

    synchronized void setAuthRequired(boolean authRequired) {
        this.authRequired = authRequired;
    }

    synchronized boolean isAuthenticated() {
        return authenticated;
    }

    synchronized void setMediaPresent(boolean mediaPresent) {
        this.mediaPresent = mediaPresent;
    }

    synchronized String storageId() {
        return mediaPresent ? STORAGE_ID : NO_MEDIA;
    }

    /** Answers one call posted to a service; the reply is the text of a JSON object. */
    String call(String service, String body) {
        Object id = JSONObject.NULL;
        try {
            JSONObject request = new JSONObject(body);
            id = request.opt("id") != null ? request.opt("id") : JSONObject.NULL;
            String method = request.optString("method", "");
            JSONArray params = request.optJSONArray("params");
            if (params == null) {
                params = new JSONArray();
            }
            JSONArray result;
            if (SERVICE_CAMERA.equals(service)) {
                result = camera(method, params);
            } else if (SERVICE_AV_CONTENT.equals(service)) {
                result = avContent(method, params);
            } else {
                throw new RpcError(ERROR_NO_SUCH_METHOD, "No Such Method");
            }
            return new JSONObject().put("result", result).put("id", id).toString();
        } catch (RpcError e) {
            return error(e.code, e.getMessage(), id);
        } catch (JSONException e) {
            return error(ERROR_ILLEGAL_ARGUMENT, "Illegal Argument", id);
        }
    }

    private static String error(int code, String message, Object id) {
        try {
            return new JSONObject().put("error", new JSONArray().put(code).put(message)).put("id", id).toString();
        } catch (JSONException e) {
            return "{\"error\":[" + ERROR_ANY + ",\"Any\"]}";
        }
    }

    private synchronized JSONArray camera(String method, JSONArray params) throws JSONException, RpcError {
        if ("getEvent".equals(method)) {
            return new JSONArray().put(new JSONObject().put("cameraStatus", status).put("storageId", storageId()));
        } else if ("setCameraFunction".equals(method)) {
            String function = params.getString(0);
            if (FUNCTION_CONTENTS_TRANSFER.equals(function)) {
                status = STATUS_CONTENTS_TRANSFER;
            } else if (FUNCTION_REMOTE_SHOOTING.equals(function)) {
                status = STATUS_IDLE;
            } else {
                throw new RpcError(ERROR_ILLEGAL_ARGUMENT, "Illegal Argument");
            }
            return new JSONArray().put(0);
        } else if ("getCameraFunction".equals(method)) {
            if (authRequired && !authenticated) {
                throw new RpcError(ERROR_FORBIDDEN, "Forbidden");
            }
            return new JSONArray().put(STATUS_CONTENTS_TRANSFER.equals(status)
                    ? FUNCTION_CONTENTS_TRANSFER : FUNCTION_REMOTE_SHOOTING);
        } else if ("enableMethods".equals(method)) {
            String sg = params.getJSONObject(0).optString("sg", "");
            if (sg.length() == 0) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                StringBuilder dg = new StringBuilder();
                for (byte b : bytes) {
                    dg.append(String.format("%02x", b & 0xff));
                }
                pendingDg = dg.toString();
                return new JSONArray().put(new JSONObject().put("dg", pendingDg));
            }
            if (pendingDg == null || !sg.equals(signature(pendingDg))) {
                pendingDg = null;
                throw new RpcError(ERROR_UNAUTHORIZED, "Unauthorized");
            }
            pendingDg = null;
            authenticated = true;
            return new JSONArray().put(new JSONObject().put("dg", ""));
        } else if ("getStorageInformation".equals(method)) {
            return new JSONArray().put(new JSONArray().put(new JSONObject().put("storageID", storageId())));
        }
        throw new RpcError(ERROR_NO_SUCH_METHOD, "No Such Method");
    }

    /** What the app sends back for a dg: Base64(SHA-256(prefix + dg)) without "=" and line breaks. */
    static String signature(String dg) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((AUTH_PREFIX + dg).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash).replace("=", "").replace("\n", "");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray avContent(String method, JSONArray params) throws JSONException, RpcError {
        boolean list = "getContentList".equals(method);
        if (!list && !"getContentCount".equals(method)) {
            throw new RpcError(ERROR_NO_SUCH_METHOD, "No Such Method");
        }
        JSONObject param = params.getJSONObject(0);
        if (!"date".equals(param.optString("view", "date"))) {
            throw new RpcError(ERROR_ILLEGAL_ARGUMENT, "Illegal Argument");
        }
        String uri = param.optString("uri", "");
        String storage = storageId();
        if (NO_MEDIA.equals(storage)) {
            throw new RpcError(ERROR_ILLEGAL_ARGUMENT, "Illegal Argument");
        }
        boolean ascending = "ascending".equals(param.optString("sort", "descending"));

        if (uri.equals(storage)) {
            List<String> dates = contents.dates();
            if (!list) {
                return new JSONArray().put(new JSONObject().put("count", dates.size()));
            }
            if (!ascending) {
                Collections.reverse(dates);
            }
            JSONArray folders = new JSONArray();
            for (String date : page(dates, param)) {
                folders.put(new JSONObject()
                        .put("uri", storage + DATE_KEY + date)
                        .put("title", date)
                        .put("contentKind", "directory"));
            }
            return new JSONArray().put(folders);
        }

        if (!uri.startsWith(storage + DATE_KEY)) {
            throw new RpcError(ERROR_ILLEGAL_ARGUMENT, "Illegal Argument");
        }
        String date = uri.substring((storage + DATE_KEY).length());
        JSONArray types = param.optJSONArray("type");
        List<CameraContents.Entry> entries = new ArrayList<CameraContents.Entry>();
        for (CameraContents.Entry entry : contents.inDate(date)) {
            if (types == null || contains(types, entry.kind)) {
                entries.add(entry);
            }
        }
        if (!list) {
            return new JSONArray().put(new JSONObject().put("count", entries.size()));
        }
        if (!ascending) {
            Collections.reverse(entries);
        }
        JSONArray items = new JSONArray();
        for (CameraContents.Entry entry : page(entries, param)) {
            items.put(item(entry));
        }
        return new JSONArray().put(items);
    }

    private JSONObject item(CameraContents.Entry entry) throws JSONException {
        String url = server.fileUrl(entry);
        JSONObject original = new JSONObject()
                .put("fileName", entry.name)
                .put("url", url);
        if (entry.isStill()) {
            original.put("stillObject", "jpeg");
        }
        JSONObject content = new JSONObject()
                .put("original", new JSONArray().put(original))
                .put("thumbnailUrl", server.thumbnailUrl(entry))
                // the stand-in has no reduced sizes: a still's small and large images are the still itself
                .put("smallUrl", entry.isStill() ? url : "")
                .put("largeUrl", entry.isStill() ? url : "");
        return new JSONObject()
                .put("uri", (entry.isStill() ? "image:content?contentId=" : "video:content?contentId=") + entry.name)
                .put("title", entry.name)
                .put("contentKind", entry.kind)
                .put("createdTime", entry.createdTime)
                .put("content", content);
    }

    private <T> List<T> page(List<T> all, JSONObject param) {
        int start = Math.max(0, param.optInt("stIdx", 0));
        int count = Math.max(0, Math.min(server.pageSize(), param.optInt("cnt", MAX_COUNT)));
        if (start >= all.size()) {
            return Collections.emptyList();
        }
        return all.subList(start, Math.min(all.size(), start + count));
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static final class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
