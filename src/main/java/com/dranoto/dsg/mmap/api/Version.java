/*
 * Holds a version string that main prints to standard output, and declares a native method
 * returning another string.
 */
package com.dranoto.dsg.mmap.api;

public class Version {
    private static final String TAG = Version.class.getName();

    public static String MAMS_JAR_VERSION = "MAMS_JAR_VERSION_20210714_0943AM";



    public static void main(String[] args) {
        System.out.println( MAMS_JAR_VERSION);
    }

    public static native String nativeVersion();



}
