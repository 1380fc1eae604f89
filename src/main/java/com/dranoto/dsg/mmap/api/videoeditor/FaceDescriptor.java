/*
 * Plain holder for a face's scale and its x and y position, with no behaviour.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

//////Face Detect Descriptor/////
public class FaceDescriptor{
    private static final String TAG = FaceDescriptor.class.getCanonicalName();
    public float faceScale;
    public float facePositionX;
    public float facePositionY;
}
