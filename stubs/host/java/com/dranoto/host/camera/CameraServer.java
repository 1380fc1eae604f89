/*
 * Stand-in camera, for running the app's camera import under Robolectric: the Wi-Fi camera the app imports
 * videos and stills from cannot be had, so this small server on this machine answers what this project's client
 * (com.example.sony.cameraremote in stubs/main) sends, and serves the real files of a folder as the camera's
 * memory card (CameraContents). It listens on 127.0.0.1 only; no outside address is ever used.
 *
 *   SSDP      a UDP socket on 127.0.0.1 and a free port. An M-SEARCH (MAN "ssdp:discover"; ST "ssdp:all",
 *             "upnp:rootdevice", the device type or its uuid) gets a unicast reply whose LOCATION is the device
 *             description URL. The client is pointed at it with the system property cameraremote.ssdp.address
 *             (install(server) sets it).
 *   HTTP      on 127.0.0.1 and a free port (baseUrl()):
 *     GET  /description.xml            the device description: root/device/friendlyName; serviceList with the
 *                                      ContentDirectory service and its controlURL; apiServiceList/apiService
 *                                      {name, actionListUrl} for "camera" and, when withAvContent, "avContent"
 *     POST /api/camera, /api/avContent the JSON-RPC calls (CameraApi)
 *     POST /upnp/control/ContentDirectory  the SOAP Browse (CameraContentDirectory)
 *     GET  /files/<name>               a file of the folder, with Content-Length (HEAD: the headers only)
 *     GET  /thumbnails/<name>          its thumbnail JPEG, with Content-Length
 *
 * Use (tests, the start's launcher):
 *   CameraServer camera = CameraServer.start(folder, true);   // false: no "avContent", the UPnP Browse is used
 *   CameraServer.install(camera);                             // the client's SSDP search now finds it
 *   ...
 *   camera.stop();                                            // also clears the property it set
 */
package com.dranoto.host.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class CameraServer {

    /** The client's setting for where the SSDP search is sent (SimpleSsdpClient.ADDRESS_PROPERTY). */
    public static final String SSDP_ADDRESS_PROPERTY = "cameraremote.ssdp.address";
    /** The client's setting for how long a search round lasts, in ms (SimpleSsdpClient.TIMEOUT_PROPERTY). */
    public static final String SSDP_TIMEOUT_PROPERTY = "cameraremote.ssdp.timeout";

    public static final String FRIENDLY_NAME = "Stand-in Camera";

    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";
    private static final String DESCRIPTION_PATH = "/description.xml";
    private static final String API_PATH = "/api/";
    private static final String CONTROL_PATH = "/upnp/control/ContentDirectory";
    private static final String FILES_PATH = "/files/";
    private static final String THUMBNAILS_PATH = "/thumbnails/";

    private final CameraContents contents;
    private final boolean withAvContent;
    private final String udn;
    private final CameraApi api;
    private final CameraContentDirectory contentDirectory;

    private final InetAddress loopback;
    private HttpServer http;
    private ExecutorService executor;
    private DatagramSocket ssdp;
    private Thread ssdpThread;
    private int httpPort;
    private int ssdpPort;
    private volatile boolean mediaPresent = true;
    private volatile int pageSize = CameraApi.MAX_COUNT;

    private CameraServer(File folder, boolean withAvContent) throws IOException {
        this.contents = new CameraContents(folder);
        this.withAvContent = withAvContent;
        this.udn = "uuid:" + UUID.nameUUIDFromBytes(folder.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        this.api = new CameraApi(this, contents);
        this.contentDirectory = new CameraContentDirectory(this, contents);
        this.loopback = InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1});
    }

    /**
     * Starts a camera whose card holds the .mp4 and .jpg files of folder.
     *
     * @param withAvContent whether the camera lists its contents through the "avContent" JSON-RPC service;
     *                      without it the app lists them through the UPnP Browse
     */
    public static CameraServer start(File folder, boolean withAvContent) throws IOException {
        if (!folder.isDirectory()) {
            throw new IOException("No folder: " + folder);
        }
        CameraServer server = new CameraServer(folder, withAvContent);
        server.startHttp();
        try {
            server.startSsdp();
        } catch (IOException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    /**
     * Points the client's SSDP search at this camera (system property cameraremote.ssdp.address); null clears
     * the property, so the client searches the standard multicast group again.
     */
    public static void install(CameraServer server) {
        if (server == null) {
            System.clearProperty(SSDP_ADDRESS_PROPERTY);
        } else {
            System.setProperty(SSDP_ADDRESS_PROPERTY, server.ssdpAddress());
        }
    }

    /** "127.0.0.1:port" of the SSDP socket: the value for cameraremote.ssdp.address. */
    public String ssdpAddress() {
        return loopback.getHostAddress() + ":" + ssdpPort;
    }

    /** "http://127.0.0.1:port" of the HTTP server. */
    public String baseUrl() {
        return "http://" + loopback.getHostAddress() + ":" + httpPort;
    }

    /** The device description's URL, the LOCATION of the SSDP reply. */
    public String descriptionUrl() {
        return baseUrl() + DESCRIPTION_PATH;
    }

    public File getFolder() {
        return contents.getFolder();
    }

    public boolean hasAvContent() {
        return withAvContent;
    }

    /** Reads the folder again, for files added or removed after the start. */
    public void refresh() {
        contents.refresh();
    }

    /** The status getEvent reports now ("IDLE" at the start, "ContentsTransfer" after the switch). */
    public String getCameraStatus() {
        return api.getStatus();
    }

    /** Sets the status getEvent reports, e.g. "MovieRecording" for a camera busy recording. */
    public void setCameraStatus(String status) {
        api.setStatus(status);
    }

    /** Whether a memory card is in: without one the storage id is "No Media" and nothing is listed. */
    public void setMediaPresent(boolean present) {
        mediaPresent = present;
        api.setMediaPresent(present);
    }

    boolean isMediaPresent() {
        return mediaPresent;
    }

    /** Whether getCameraFunction needs the enableMethods handshake first (the default). */
    public void setAuthRequired(boolean required) {
        api.setAuthRequired(required);
    }

    /** Whether the enableMethods handshake has been made. */
    public boolean isAuthenticated() {
        return api.isAuthenticated();
    }

    /** The most entries one getContentList or Browse reply holds (1..100; 100 at the start). */
    public void setPageSize(int size) {
        pageSize = Math.max(1, Math.min(CameraApi.MAX_COUNT, size));
    }

    int pageSize() {
        return pageSize;
    }

    String fileUrl(CameraContents.Entry entry) {
        return baseUrl() + FILES_PATH + encode(entry.name);
    }

    String thumbnailUrl(CameraContents.Entry entry) {
        return baseUrl() + THUMBNAILS_PATH + encode(entry.name);
    }

    /** Stops the servers; clears cameraremote.ssdp.address when it points at this camera. */
    public synchronized void stop() {
        if (ssdp != null && ssdpAddress().equals(System.getProperty(SSDP_ADDRESS_PROPERTY))) {
            System.clearProperty(SSDP_ADDRESS_PROPERTY);
        }
        if (ssdp != null) {
            ssdp.close();
            ssdp = null;
        }
        if (ssdpThread != null) {
            ssdpThread.interrupt();
            ssdpThread = null;
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    // ---- SSDP

    private void startSsdp() throws IOException {
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        ssdpPort = ssdp.getLocalPort();
        final DatagramSocket socket = ssdp;
        ssdpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                answerSearches(socket);
            }
        }, "camera.ssdp");
        ssdpThread.setDaemon(true);
        ssdpThread.start();
    }

    private void answerSearches(DatagramSocket socket) {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                String st = searchTarget(request);
                if (st == null) {
                    continue;
                }
                String reply = "HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + descriptionUrl() + "\r\n"
                        + "SERVER: Java UPnP/1.0 StandInCamera/1.0\r\n"
                        + "ST: " + st + "\r\n"
                        + "USN: " + (st.equals(udn) ? udn : udn + "::" + st) + "\r\n"
                        + "\r\n";
                byte[] bytes = reply.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                // a datagram that could not be answered; UDP may drop it anyway
            }
        }
    }

    /** The ST to answer with, or null when the datagram is no M-SEARCH this camera answers. */
    private String searchTarget(String request) {
        if (!request.startsWith("M-SEARCH ")) {
            return null;
        }
        String man = null;
        String st = null;
        for (String line : request.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("MAN")) {
                man = value;
            } else if (name.equalsIgnoreCase("ST")) {
                st = value;
            }
        }
        // MX is not read, so the reply goes out at once rather than after a random delay of up to
        // MX seconds as UPnP asks. MAN must match exactly, quotes included.
        if (!"\"ssdp:discover\"".equals(man) || st == null) {
            return null;
        }
        // This answers ssdp:all with the single upnp:rootdevice reply. A UPnP device answers it
        // with one reply each for the root device, its uuid, its device type and each service
        // type. A search for the ContentDirectory service type gets no reply here.
        if (st.equals("ssdp:all")) {
            return "upnp:rootdevice";
        }
        if (st.equals("upnp:rootdevice") || st.equals(DEVICE_TYPE) || st.equals(udn)) {
            return st;
        }
        return null;
    }

    // ---- HTTP

    private void startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "camera.http");
                thread.setDaemon(true);
                return thread;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (RuntimeException e) {
                    sendText(exchange, 500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        });
        http.start();
        httpPort = http.getAddress().getPort();
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.US);
        String path = exchange.getRequestURI().getPath();
        boolean get = method.equals("GET") || method.equals("HEAD");

        if (path.equals(DESCRIPTION_PATH) && get) {
            sendText(exchange, 200, "text/xml; charset=\"utf-8\"", description());
        } else if (path.startsWith(API_PATH) && method.equals("POST")) {
            String service = path.substring(API_PATH.length());
            if (!CameraApi.SERVICE_CAMERA.equals(service)
                    && !(withAvContent && CameraApi.SERVICE_AV_CONTENT.equals(service))) {
                sendText(exchange, 404, "text/plain", "Not Found");
                return;
            }
            sendText(exchange, 200, "application/json; charset=utf-8", api.call(service, readBody(exchange)));
        } else if (path.equals(CONTROL_PATH) && method.equals("POST")) {
            String body = readBody(exchange);
            try {
                String reply = contentDirectory.handle(exchange.getRequestHeaders().getFirst("SOAPACTION"), body);
                sendText(exchange, 200, "text/xml; charset=\"utf-8\"", reply);
            } catch (CameraContentDirectory.Fault fault) {
                sendText(exchange, 500, "text/xml; charset=\"utf-8\"", CameraContentDirectory.faultXml(fault));
            }
        } else if (path.startsWith(FILES_PATH) && get) {
            CameraContents.Entry entry = mediaPresent ? contents.byName(path.substring(FILES_PATH.length())) : null;
            if (entry == null || !entry.file.isFile()) {
                sendText(exchange, 404, "text/plain", "Not Found");
                return;
            }
            sendFile(exchange, entry.mimeType(), entry.file);
        } else if (path.startsWith(THUMBNAILS_PATH) && get) {
            CameraContents.Entry entry = mediaPresent ? contents.byName(path.substring(THUMBNAILS_PATH.length())) : null;
            if (entry == null || !entry.file.isFile()) {
                sendText(exchange, 404, "text/plain", "Not Found");
                return;
            }
            byte[] thumbnail = entry.videoThumbnail();
            if (thumbnail == null) {
                sendFile(exchange, "image/jpeg", entry.file);
            } else {
                sendBytes(exchange, 200, "image/jpeg", thumbnail);
            }
        } else if (get || method.equals("POST")) {
            sendText(exchange, 404, "text/plain", "Not Found");
        } else {
            sendText(exchange, 405, "text/plain", "Method Not Allowed");
        }
    }

    /**
     * The service entry has only serviceType, serviceId and controlURL. The UPnP device
     * description also requires SCPDURL and eventSubURL, so a client that fetches the service
     * description or subscribes to events finds nothing here.
     */
    private String description() {
        String base = baseUrl();
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<root xmlns=\"urn:schemas-upnp-org:device-1-0\">")
                .append("<specVersion><major>1</major><minor>0</minor></specVersion>")
                .append("<device>")
                .append("<deviceType>").append(DEVICE_TYPE).append("</deviceType>")
                .append("<friendlyName>").append(escape(FRIENDLY_NAME)).append("</friendlyName>")
                .append("<manufacturer>Stand-in</manufacturer>")
                .append("<modelName>Stand-in camera</modelName>")
                .append("<UDN>").append(udn).append("</UDN>")
                .append("<serviceList><service>")
                .append("<serviceType>").append(CameraContentDirectory.SERVICE_TYPE).append("</serviceType>")
                .append("<serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId>")
                .append("<controlURL>").append(escape(base + CONTROL_PATH)).append("</controlURL>")
                .append("</service></serviceList>")
                .append("<apiServiceList>");
        appendApiService(xml, CameraApi.SERVICE_CAMERA);
        if (withAvContent) {
            appendApiService(xml, CameraApi.SERVICE_AV_CONTENT);
        }
        xml.append("</apiServiceList>")
                .append("</device>")
                .append("</root>");
        return xml.toString();
    }

    private void appendApiService(StringBuilder xml, String name) {
        xml.append("<apiService>")
                .append("<name>").append(name).append("</name>")
                .append("<actionListUrl>").append(escape(baseUrl() + API_PATH + name)).append("</actionListUrl>")
                .append("</apiService>");
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void sendText(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        sendBytes(exchange, code, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (isHead(exchange)) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        // a length of 0 would mean "chunked" to HttpServer; -1 sends no body and Content-Length: 0
        exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static void sendFile(HttpExchange exchange, String contentType, File file) throws IOException {
        long length = file.length();
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (isHead(exchange)) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, length > 0 ? length : -1);
        if (length == 0) {
            return;
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[32 * 1024];
            long left = length;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private static boolean isHead(HttpExchange exchange) {
        return "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
    }

    /** A file name as one URL path segment. */
    static String encode(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Text for XML content or attribute values. */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
