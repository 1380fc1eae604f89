/*
 * Stand-in camera, for running the app's camera import under Robolectric (see CameraServer): its UPnP
 * ContentDirectory, answering the SOAP Browse that this project's client (SimpleRemoteApi.browse) sends when the
 * camera has no "avContent" service.
 *
 * Objects (ids): "0" holds the container "PhotoRoot", which holds the container "Date" (childCount = number of
 * date folders), which holds one container per date folder ("Date/yyyy-MM-dd", title "yyyy-MM-dd", newest
 * first), which holds that day's files as items ("Date/yyyy-MM-dd/<file name>", newest first).
 * Only BrowseDirectChildren is answered: from StartingIndex, RequestedCount of them (0 = all), at most the page
 * size; NumberReturned and TotalMatches count the children, so the pages of a container add up to its
 * childCount exactly. Result is DIDL-Lite text: containers with id, parentID, childCount and dc:title; items with
 * dc:title (the file name), dc:date (yyyy-MM-dd'T'HH:mm:ss), upnp:class (object.item.imageItem.photo or
 * object.item.videoItem.movie), upnp:albumArtURI (the thumbnail) and a res that is the file's URL, with its size
 * in bytes and, when the file tells them, duration (h:mm:ss.mmm) and resolution (WxH).
 * Errors are SOAP faults (HTTP 500) with the UPnP error code: 401 invalid action, 402 invalid args, 701 no such
 * object.
 */
package com.dranoto.host.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CameraContentDirectory {

    static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:ContentDirectory:1";

    private static final String ROOT = "0";
    private static final String PHOTO_ROOT = "PhotoRoot";
    private static final String DATE = "Date";

    /** A UPnP error, sent as a SOAP fault. */
    static final class Fault extends Exception {
        final int code;

        Fault(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private final CameraServer server;
    private final CameraContents contents;

    CameraContentDirectory(CameraServer server, CameraContents contents) {
        this.server = server;
        this.contents = contents;
    }

    /** Answers one SOAP request; soapAction is the SOAPACTION header (may be null). */
    String handle(String soapAction, String body) throws Fault {
        String action = actionOf(soapAction, body);
        if (!"Browse".equals(action)) {
            throw new Fault(401, "Invalid Action");
        }
        String objectId = argument(body, "ObjectID");
        String browseFlag = argument(body, "BrowseFlag");
        int startingIndex = intArgument(body, "StartingIndex");
        int requestedCount = intArgument(body, "RequestedCount");
        // Only BrowseDirectChildren is accepted. A BrowseMetadata request, which
        // ContentDirectory:1 defines, gets fault 402 here. The Filter and SortCriteria arguments
        // are never read.
        if (objectId == null || !"BrowseDirectChildren".equals(browseFlag) || startingIndex < 0 || requestedCount < 0) {
            throw new Fault(402, "Invalid Args");
        }

        List<String> children = children(objectId);
        int total = children.size();
        // RequestedCount 0 yields at most the page size here. In ContentDirectory:1, 0 asks for
        // all children. For example, 250 children with a page size of 100 and a request of 0
        // return 100, so a client must page until TotalMatches.
        int count = requestedCount == 0 ? server.pageSize() : Math.min(requestedCount, server.pageSize());
        int from = Math.min(startingIndex, total);
        int to = Math.min(total, from + count);

        StringBuilder didl = new StringBuilder();
        didl.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"")
                .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"")
                .append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (String child : children.subList(from, to)) {
            appendObject(didl, objectId, child);
        }
        didl.append("</DIDL-Lite>");

        // UpdateID is always 1, even after refresh() changes the folder. In ContentDirectory:1 it
        // changes when a container's contents change.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body>"
                + "<u:BrowseResponse xmlns:u=\"" + SERVICE_TYPE + "\">"
                + "<Result>" + CameraServer.escape(didl.toString()) + "</Result>"
                + "<NumberReturned>" + (to - from) + "</NumberReturned>"
                + "<TotalMatches>" + total + "</TotalMatches>"
                + "<UpdateID>1</UpdateID>"
                + "</u:BrowseResponse>"
                + "</s:Body>"
                + "</s:Envelope>";
    }

    /** The SOAP fault envelope for an error. */
    static String faultXml(Fault fault) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                + "<errorCode>" + fault.code + "</errorCode>"
                + "<errorDescription>" + CameraServer.escape(fault.getMessage()) + "</errorDescription>"
                + "</UPnPError></detail>"
                + "</s:Fault></s:Body></s:Envelope>";
    }

    /** The ids of a container's children, in the order they are listed. */
    private List<String> children(String objectId) throws Fault {
        List<String> ids = new ArrayList<String>();
        if (ROOT.equals(objectId)) {
            ids.add(PHOTO_ROOT);
        } else if (PHOTO_ROOT.equals(objectId)) {
            ids.add(DATE);
        } else if (DATE.equals(objectId)) {
            for (String date : dates()) {
                ids.add(DATE + "/" + date);
            }
        } else if (objectId.startsWith(DATE + "/") && objectId.indexOf('/', DATE.length() + 1) < 0
                && dates().contains(objectId.substring(DATE.length() + 1))) {
            List<CameraContents.Entry> entries = contents.inDate(objectId.substring(DATE.length() + 1));
            Collections.reverse(entries);
            for (CameraContents.Entry entry : entries) {
                ids.add(objectId + "/" + entry.name);
            }
        } else {
            throw new Fault(701, "No such object");
        }
        return ids;
    }

    /** The date folders, newest first; none when the card is missing. */
    private List<String> dates() {
        if (!server.isMediaPresent()) {
            return new ArrayList<String>();
        }
        List<String> dates = contents.dates();
        Collections.reverse(dates);
        return dates;
    }

    private void appendObject(StringBuilder didl, String parentId, String id) throws Fault {
        if (PHOTO_ROOT.equals(id)) {
            appendContainer(didl, parentId, id, PHOTO_ROOT, 1);
        } else if (DATE.equals(id)) {
            appendContainer(didl, parentId, id, DATE, dates().size());
        } else if (DATE.equals(parentId)) {
            String date = id.substring(DATE.length() + 1);
            appendContainer(didl, parentId, id, date, contents.inDate(date).size());
        } else {
            CameraContents.Entry entry = contents.byName(id.substring(parentId.length() + 1));
            if (entry == null) {
                throw new Fault(701, "No such object");
            }
            appendItem(didl, parentId, id, entry);
        }
    }

    private static void appendContainer(StringBuilder didl, String parentId, String id, String title, int childCount) {
        didl.append("<container id=\"").append(CameraServer.escape(id))
                .append("\" parentID=\"").append(CameraServer.escape(parentId))
                .append("\" childCount=\"").append(childCount)
                .append("\" restricted=\"1\" searchable=\"0\">")
                .append("<dc:title>").append(CameraServer.escape(title)).append("</dc:title>")
                .append("<upnp:class>object.container</upnp:class>")
                .append("</container>");
    }

    private void appendItem(StringBuilder didl, String parentId, String id, CameraContents.Entry entry) {
        didl.append("<item id=\"").append(CameraServer.escape(id))
                .append("\" parentID=\"").append(CameraServer.escape(parentId))
                .append("\" restricted=\"1\">")
                .append("<dc:title>").append(CameraServer.escape(entry.name)).append("</dc:title>")
                .append("<upnp:class>")
                .append(entry.isStill() ? "object.item.imageItem.photo" : "object.item.videoItem.movie")
                .append("</upnp:class>")
                .append("<dc:date>").append(entry.createdTime).append("</dc:date>")
                .append("<upnp:albumArtURI>").append(CameraServer.escape(server.thumbnailUrl(entry)))
                .append("</upnp:albumArtURI>")
                .append("<res protocolInfo=\"http-get:*:").append(entry.mimeType()).append(":*\"")
                .append(" size=\"").append(entry.file.length()).append('"');
        long duration = entry.durationMs();
        if (duration > 0) {
            didl.append(" duration=\"").append(String.format("%d:%02d:%02d.%03d", duration / 3600000,
                    duration / 60000 % 60, duration / 1000 % 60, duration % 1000)).append('"');
        }
        String resolution = entry.resolution();
        if (resolution != null) {
            didl.append(" resolution=\"").append(resolution).append('"');
        }
        didl.append('>').append(CameraServer.escape(server.fileUrl(entry))).append("</res>")
                .append("</item>");
    }

    private static String actionOf(String soapAction, String body) {
        if (soapAction != null) {
            String value = soapAction.trim().replace("\"", "");
            int hash = value.lastIndexOf('#');
            if (hash >= 0) {
                return value.substring(hash + 1);
            }
        }
        Matcher matcher = Pattern.compile("<(?:[\\w.-]+:)?Body[^>]*>\\s*<(?:[\\w.-]+:)?([\\w.-]+)").matcher(body);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** The text of the first element with this local name, unescaped; "" when empty, null when absent. */
    private static String argument(String body, String name) {
        Matcher empty = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?/>").matcher(body);
        Matcher full = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?" + name + ">",
                Pattern.DOTALL).matcher(body);
        if (full.find()) {
            return unescape(full.group(1).trim());
        }
        return empty.find() ? "" : null;
    }

    private static int intArgument(String body, String name) throws Fault {
        String value = argument(body, name);
        try {
            return value == null || value.length() == 0 ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Fault(402, "Invalid Args");
        }
    }

    private static String unescape(String text) {
        Matcher matcher = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|quot|apos|amp);").matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String replacement;
            if (entity.startsWith("#x")) {
                replacement = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            } else if (entity.startsWith("#")) {
                replacement = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            } else if ("lt".equals(entity)) {
                replacement = "<";
            } else if ("gt".equals(entity)) {
                replacement = ">";
            } else if ("quot".equals(entity)) {
                replacement = "\"";
            } else if ("apos".equals(entity)) {
                replacement = "'";
            } else {
                replacement = "&";
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
