/*
 * Common type of listed devices, each exposing a friendly name.
 */
package com.dranoto.samc.device;

public interface DeviceDetail {
    public String getFriendlyName();
}
