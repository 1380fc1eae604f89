/*
 * A small replacement for the camera remote-API client, written for this project: the camera's
 * JSON-RPC calls and its content-directory Browse call, over plain HTTP.
 *
 * JSON-RPC: an HTTP POST of {"method": <name of the Java method>, "params": [...], "id": n} to the
 * action-list URL of a service of the device description. getContentCount and getContentList go
 * to the "avContent" service, every other call to the "camera" service. The reply is
 * {"result": [...], "id": n} on success and {"error": [code, "message"], "id": n} on failure.
 *   setCameraFunction   params [function]
 *   getCameraFunction   params []; an error reply is thrown as an IOException (the camera wants
 *                       the enableMethods handshake first)
 *   enableMethods       params [{"sg": sg}]; result [{"dg": dg}]
 *   getStorageInformation params []; result [[{"storageID": id}, ...]]
 *   getEvent            params []; result [{"cameraStatus": status, "storageId": id}]
 *   getContentCount, getContentList: params as the caller builds them
 *
 * Browse: a SOAP POST of a ContentDirectory:1 action (ObjectID, BrowseFlag, Filter,
 * StartingIndex, RequestedCount, SortCriteria) to the content-directory control URL; the reply
 * envelope is returned as an XmlElement. Its Result is DIDL-Lite text that parseItems reads.
 */
package com.example.sony.cameraremote;

import android.util.Log;

import com.dranoto.samc.device.DeviceItem;
import com.example.sony.cameraremote.utils.XmlElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SimpleRemoteApi {
    private static final String TAG = SimpleRemoteApi.class.getName();

    private static final String CAMERA_SERVICE = "camera";
    private static final String AV_CONTENT_SERVICE = "avContent";
    private static final String CONTENT_DIRECTORY_TYPE = "urn:schemas-upnp-org:service:ContentDirectory:1";

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final ServerDevice device;
    private final AtomicInteger requestId = new AtomicInteger(1);

    public SimpleRemoteApi(ServerDevice device) {
        this.device = device;
    }

    public JSONObject setCameraFunction(String function) throws IOException {
        return call(CAMERA_SERVICE, "setCameraFunction", new JSONArray().put(function));
    }

    public JSONObject getCameraFunction() throws IOException {
        JSONObject reply = call(CAMERA_SERVICE, "getCameraFunction", new JSONArray());
        if (isErrorReply(reply)) {
            throw new IOException("getCameraFunction: " + reply.opt("error"));
        }
        return reply;
    }

    public JSONObject enableMethods(String sg) throws IOException {
        try {
            return call(CAMERA_SERVICE, "enableMethods", new JSONArray().put(new JSONObject().put("sg", sg)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public JSONObject getContentCount(JSONArray params) throws IOException {
        return call(AV_CONTENT_SERVICE, "getContentCount", params);
    }

    public JSONObject getContentList(JSONArray params) throws IOException {
        return call(AV_CONTENT_SERVICE, "getContentList", params);
    }

    public JSONObject getStorageInformation() throws IOException {
        return call(CAMERA_SERVICE, "getStorageInformation", new JSONArray());
    }

    /**
     * The camera's current status and storage id, polled by SimpleCameraEventObserver.
     */
    JSONObject getEvent() throws IOException {
        return call(CAMERA_SERVICE, "getEvent", new JSONArray());
    }

    /**
     * A reply that is missing or carries "error".
     */
    public static boolean isErrorReply(JSONObject reply) {
        return reply == null || reply.has("error");
    }

    /**
     * Sends a content-directory action and returns the reply envelope (find "Body" in it).
     */
    public XmlElement browse(ServerDevice device, String action, String objectId, String browseFlag,
                             String filter, String startingIndex, String requestedCount) throws IOException {
        String controlUrl = device.getContentDirectoryControlUrl();
        if (controlUrl == null) {
            throw new IOException("The device has no content-directory service");
        }
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body>"
                + "<u:" + action + " xmlns:u=\"" + CONTENT_DIRECTORY_TYPE + "\">"
                + "<ObjectID>" + escape(objectId) + "</ObjectID>"
                + "<BrowseFlag>" + escape(browseFlag) + "</BrowseFlag>"
                + "<Filter>" + escape(filter) + "</Filter>"
                + "<StartingIndex>" + escape(startingIndex) + "</StartingIndex>"
                + "<RequestedCount>" + escape(requestedCount) + "</RequestedCount>"
                + "<SortCriteria></SortCriteria>"
                + "</u:" + action + ">"
                + "</s:Body>"
                + "</s:Envelope>";
        String reply = httpPost(controlUrl, body, "text/xml; charset=\"utf-8\"",
                "\"" + CONTENT_DIRECTORY_TYPE + "#" + action + "\"");
        return XmlElement.parse(reply);
    }

    /**
     * Reads the items of a Browse Result element (DIDL-Lite text). Per item:
     * upnp:class with "imageItem" gives kind "still", with "videoItem" "movie_mp4" (other items are
     * skipped); dc:title is the file name; the first res is the file (its URL, and the size in
     * bytes, duration "h:m:s.ms" and resolution "WxH" attributes when present);
     * upnp:albumArtURI is the thumbnail, else the file itself; dc:date is the created time, its
     * first ten characters (yyyy-MM-dd) the group.
     */
    public List<DeviceItem> parseItems(XmlElement resultElement) {
        List<DeviceItem> items = new ArrayList<DeviceItem>();
        XmlElement didl = XmlElement.parse(resultElement.getValue());
        for (XmlElement item : didl.findChildren("item")) {
            String upnpClass = item.findChild("class").getValue();
            String kind;
            if (upnpClass.contains("imageItem")) {
                kind = "still";
            } else if (upnpClass.contains("videoItem")) {
                kind = "movie_mp4";
            } else {
                continue;
            }
            List<XmlElement> resources = item.findChildren("res");
            if (resources.isEmpty() || resources.get(0).getValue().length() == 0) {
                continue;
            }
            XmlElement file = resources.get(0);

            DeviceItem deviceItem = new DeviceItem();
            deviceItem.setUri(item.getAttribute("id", ""));
            deviceItem.setKind(kind);
            deviceItem.setFileName(item.findChild("title").getValue());
            deviceItem.setUrl(file.getValue());
            String thumbnailUrl = item.findChild("albumArtURI").getValue();
            deviceItem.setThumbnailUrl(thumbnailUrl.length() > 0 ? thumbnailUrl : file.getValue());

            String date = item.findChild("date").getValue();
            deviceItem.setCreatedTime(date);
            if (date.length() >= 10) {
                deviceItem.setGroupName(date.substring(0, 10));
            }

            String size = file.getAttribute("size", null);
            if (size != null) {
                try {
                    deviceItem.setSizeString(size.trim());
                } catch (NumberFormatException e) {
                    Log.w(TAG, "::parseItems: size " + size);
                }
            }
            String duration = file.getAttribute("duration", null);
            if (duration != null) {
                try {
                    deviceItem.setDurationString(duration.trim());
                } catch (RuntimeException e) {
                    Log.w(TAG, "::parseItems: duration " + duration);
                }
            }
            String resolution = file.getAttribute("resolution", null);
            if (resolution != null) {
                deviceItem.setResolution(resolution);
            }
            items.add(deviceItem);
        }
        return items;
    }

    private JSONObject call(String service, String method, JSONArray params) throws IOException {
        String url = device.getActionListUrl(service);
        if (url == null) {
            throw new IOException(String.format("The device has no %s service", service));
        }
        String reply;
        try {
            // Requests built here carry no "version" member. The camera remote-API client sends
            // "version": "1.0" with each call.
            JSONObject request = new JSONObject()
                    .put("method", method)
                    .put("params", params)
                    .put("id", requestId.getAndIncrement());
            reply = httpPost(url, request.toString(), "application/json; charset=utf-8", null);
            return new JSONObject(reply);
        } catch (JSONException e) {
            throw new IOException(String.format("%s: %s", method, e.getMessage()), e);
        }
    }

    static String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            return readReply(connection);
        } finally {
            connection.disconnect();
        }
    }

    static String httpPost(String url, String body, String contentType, String soapAction) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            if (soapAction != null) {
                connection.setRequestProperty("SOAPACTION", soapAction);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            return readReply(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static String readReply(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new IOException(String.format("HTTP %d from %s", code, connection.getURL()));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
