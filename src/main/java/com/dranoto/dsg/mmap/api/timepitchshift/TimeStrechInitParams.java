/*
 * Audio format plus time and pitch shift ratios, held as plain fields.
 */
package com.dranoto.dsg.mmap.api.timepitchshift;

public class TimeStrechInitParams {
    public int sampleRate;
    public int channels;
    public int sampleDuration;
    public double timeshiftratio;
    public double pitchshiftratio;
}
