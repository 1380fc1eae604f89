/*
 * Holds start and end values, with start defaulting to 0 and end to -1.
 */
package com.dranoto.samc.device;

public class DeviceVideoHighlight{

    public long start=0L;
    public long end=-1L;
    public DeviceVideoHighlight(){
    }
}
