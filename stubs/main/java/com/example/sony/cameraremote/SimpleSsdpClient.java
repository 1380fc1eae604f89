/*
 * A small replacement for the camera remote-API client, written for this project: the SSDP search
 * that finds cameras.
 *
 * One round sends an M-SEARCH (search target "ssdp:all", three times, as UDP may drop a datagram)
 * and collects the replies for a while. Each reply's LOCATION header names a device description,
 * which is fetched once per location (ServerDevice); a description listing API services is a
 * camera and is reported. The round then ends with onFinished when a camera was found, otherwise
 * with onErrorFinished.
 *
 * Settings (Java system properties):
 *   cameraremote.ssdp.address  host[:port] the search is sent to; default 239.255.255.250:1900, the
 *                              standard SSDP multicast group. Runs on one machine point it at e.g.
 *                              127.0.0.1:<port of the stand-in camera>.
 *   cameraremote.ssdp.timeout  how long a round collects replies, in ms; default 3000.
 */
package com.example.sony.cameraremote;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SimpleSsdpClient {
    private static final String TAG = SimpleSsdpClient.class.getName();

    public static final String ADDRESS_PROPERTY = "cameraremote.ssdp.address";
    public static final String TIMEOUT_PROPERTY = "cameraremote.ssdp.timeout";

    private static final String DEFAULT_HOST = "239.255.255.250";
    private static final int DEFAULT_PORT = 1900;
    private static final int DEFAULT_TIMEOUT_MS = 3000;
    /**
     * This stub searches for every service type and keeps the replies whose description lists API
     * services. The camera remote-API client's M-SEARCH names the ScalarWebAPI service type
     * instead.
     */
    private static final String SEARCH_TARGET = "ssdp:all";
    private static final int SEND_COUNT = 3;

    /**
     * Results of a search, reported on the search thread (not the UI thread).
     */
    public interface SearchResultHandler {
        void onDeviceFound(ServerDevice device);

        void onFinished();

        void onErrorFinished();
    }

    private boolean searching = false;
    private volatile boolean cancelled = false;
    private volatile DatagramSocket socket;

    public SimpleSsdpClient() {
    }

    /**
     * Starts one search round on its own thread.
     *
     * @return false when a round of this client is still running
     */
    public synchronized boolean search(final SearchResultHandler handler) {
        if (searching) {
            return false;
        }
        searching = true;
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                searchRound(handler);
            }
        }, "ssdp.search").start();
        return true;
    }

    /**
     * Ends the running round at once; a cancelled round reports nothing more.
     */
    public void cancelSearching() {
        cancelled = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }

    private void searchRound(SearchResultHandler handler) {
        int found = 0;
        List<String> locations = new ArrayList<String>();
        String[] address = getAddress();
        String host = address[0];
        int port = Integer.parseInt(address[1]);

        try (DatagramSocket s = new DatagramSocket()) {
            socket = s;
            if (cancelled) {
                return;
            }
            String request = "M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + host + ":" + port + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: 1\r\n"
                    + "ST: " + SEARCH_TARGET + "\r\n"
                    + "\r\n";
            byte[] bytes = request.getBytes(StandardCharsets.US_ASCII);
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port);
            for (int i = 0; i < SEND_COUNT; i++) {
                s.send(packet);
            }

            long deadline = System.currentTimeMillis() + getTimeout();
            byte[] buffer = new byte[4096];
            while (!cancelled) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    break;
                }
                s.setSoTimeout((int) remaining);
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    s.receive(reply);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String text = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII);
                if (!text.startsWith("HTTP/")) {
                    continue;
                }
                String location = getHeader(text, "LOCATION");
                if (location == null || locations.contains(location)) {
                    continue;
                }
                locations.add(location);
                try {
                    ServerDevice device = ServerDevice.fetch(location);
                    if (device != null && !cancelled) {
                        Log.i(TAG, String.format("::searchRound: found %s at %s", device.getFriendlyName(), location));
                        found++;
                        handler.onDeviceFound(device);
                    }
                } catch (IOException e) {
                    Log.w(TAG, String.format("::searchRound: %s: %s", location, e.getMessage()));
                }
            }
        } catch (IOException e) {
            if (!cancelled) {
                Log.w(TAG, "::searchRound: " + e.getMessage());
            }
        } finally {
            socket = null;
            synchronized (this) {
                searching = false;
            }
        }

        if (cancelled) {
            return;
        }
        if (found > 0) {
            handler.onFinished();
        } else {
            handler.onErrorFinished();
        }
    }

    /**
     * {host, port} from the address setting.
     */
    private static String[] getAddress() {
        String value = System.getProperty(ADDRESS_PROPERTY, DEFAULT_HOST + ":" + DEFAULT_PORT).trim();
        int colon = value.lastIndexOf(':');
        if (colon > 0 && value.indexOf(':') == colon) {
            return new String[]{value.substring(0, colon), value.substring(colon + 1)};
        }
        return new String[]{value, String.valueOf(DEFAULT_PORT)};
    }

    private static int getTimeout() {
        try {
            return Integer.parseInt(System.getProperty(TIMEOUT_PROPERTY, String.valueOf(DEFAULT_TIMEOUT_MS)).trim());
        } catch (NumberFormatException e) {
            return DEFAULT_TIMEOUT_MS;
        }
    }

    /**
     * The value of a header line, its name compared without case, or null.
     */
    private static String getHeader(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
