/*
 * A DeviceDetail for a USB-connected device that only reports the friendly name it was built with.
 */
package com.dranoto.samc.device;

public class UsbDevice implements DeviceDetail {

    private String friendlyName;

    public UsbDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    @Override
    public String getFriendlyName() {
        return friendlyName;
    }
}
