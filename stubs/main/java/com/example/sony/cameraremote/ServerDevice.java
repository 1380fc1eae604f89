/*
 * A small replacement for the camera remote-API client, written for this project: a camera found by
 * the SSDP search, read from its device description.
 *
 * The description is XML, read by local names:
 *   root/device/friendlyName                                  the name shown in the device list
 *   root/device/serviceList/service{serviceType, controlURL}  the service whose type contains
 *                                                             "ContentDirectory" takes the Browse
 *                                                             calls
 *   root/device/apiServiceList/apiService{name, actionListUrl} the JSON-RPC services ("camera",
 *                                                             "avContent", ...)
 * Relative URLs are resolved against the description's own URL.
 */
package com.example.sony.cameraremote;

import com.dranoto.samc.device.DeviceDetail;
import com.example.sony.cameraremote.utils.XmlElement;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerDevice implements DeviceDetail {

    /**
     * One JSON-RPC service of the camera: its name and the URL its calls are posted to.
     */
    public static class ApiService {
        private final String name;
        private final String actionListUrl;

        ApiService(String name, String actionListUrl) {
            this.name = name;
            this.actionListUrl = actionListUrl;
        }

        public String getName() {
            return name;
        }

        public String getActionListUrl() {
            return actionListUrl;
        }
    }

    private String friendlyName;
    private String contentDirectoryControlUrl;
    private final List<ApiService> apiServices = new ArrayList<ApiService>();

    private ServerDevice() {
    }

    /**
     * Fetches and reads the description at location.
     *
     * @return the device, or null when the description lists no API service (not a camera)
     */
    static ServerDevice fetch(String location) throws IOException {
        String description = SimpleRemoteApi.httpGet(location);
        XmlElement device = XmlElement.parse(description).findChild("device");

        ServerDevice serverDevice = new ServerDevice();
        serverDevice.friendlyName = device.findChild("friendlyName").getValue();

        for (XmlElement service : device.findChild("serviceList").findChildren("service")) {
            String controlUrl = service.findChild("controlURL").getValue();
            if (service.findChild("serviceType").getValue().contains("ContentDirectory") && controlUrl.length() > 0) {
                serverDevice.contentDirectoryControlUrl = resolve(location, controlUrl);
            }
        }

        for (XmlElement apiService : device.findChild("apiServiceList").findChildren("apiService")) {
            String name = apiService.findChild("name").getValue();
            String actionListUrl = apiService.findChild("actionListUrl").getValue();
            if (name.length() > 0 && actionListUrl.length() > 0) {
                serverDevice.apiServices.add(new ApiService(name, resolve(location, actionListUrl)));
            }
        }

        if (serverDevice.apiServices.isEmpty()) {
            return null;
        }
        return serverDevice;
    }

    private static String resolve(String base, String url) throws MalformedURLException {
        return new URL(new URL(base), url).toString();
    }

    @Override
    public String getFriendlyName() {
        return friendlyName;
    }

    public List<ApiService> getApiServices() {
        return Collections.unmodifiableList(apiServices);
    }

    /**
     * The control URL of the content-directory service, or null when the camera has none.
     */
    String getContentDirectoryControlUrl() {
        return contentDirectoryControlUrl;
    }

    /**
     * The action-list URL of the named service, or null.
     */
    String getActionListUrl(String serviceName) {
        for (ApiService apiService : apiServices) {
            if (apiService.getName().equals(serviceName)) {
                return apiService.getActionListUrl();
            }
        }
        return null;
    }
}
