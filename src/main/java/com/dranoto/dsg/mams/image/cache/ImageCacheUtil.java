package com.dranoto.dsg.mams.image.cache;

import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ImageCacheUtil {
    /**
     * create Matrix from width, height crop and roate.
     * @param resize true to crop (fill the destination), false to letterbox.
     * @param rotation rotation in degrees (0, 90, 180 or 270).
     * @param width dest image width.
     * @param height dest image height.
     * @param bitmapWidth origin image width.
     * @param bitmapHeight origin image height.
     * @return the transform matrix.
     */
    public static Matrix createMatrixForResizeRotateCropOrLetterBox(boolean resize, int rotation, int width, int height, int bitmapWidth, int bitmapHeight) {
        Matrix matrix = new Matrix();
        // For the 90 and 270 cases, the source dimensions are swapped because the image is drawn
        // sideways.
        float scaleX = width * 1.0f / bitmapWidth;
        float scaleY = height * 1.0f / bitmapHeight;
        if (rotation == 90 || rotation == 270) {
            scaleX = width * 1.0f / bitmapHeight;
            scaleY = height * 1.0f / bitmapWidth;
        }
        // Max fills the destination and crops the overflow. Min fits the whole image and
        // letterboxes it.
        float scale = resize ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        matrix.preRotate(rotation);
        // preRotate and preScale apply the scale first and the rotation second, about the origin.
        // The translation then moves the rotated image into place.
        matrix.preScale(scale, scale);
        switch (rotation) {
            case 0: {
                // Centres the scaled image. For example, 1000x500 into 200x200 with crop uses
                // scale 0.4 and translates by (-100, 0). Note that width / 2 is integer division.
                matrix.postTranslate(width / 2 - bitmapWidth / 2 * scale, height / 2 - bitmapHeight / 2 * scale);
                return matrix;
            }
            case 90: {
                // A 90-degree turn puts the image left of the origin, so the translation in x is
                // added back.
                matrix.postTranslate(width / 2 + bitmapHeight / 2 * scale, height / 2 - bitmapWidth / 2 * scale);
                return matrix;
            }
            case 180: {
                matrix.postTranslate(width / 2 + bitmapWidth / 2 * scale, height / 2  + bitmapHeight / 2 * scale);
                return matrix;
            }
            case 270: {
                matrix.postTranslate(width / 2 - bitmapHeight / 2 * scale, height / 2 + bitmapWidth / 2 * scale);
                return matrix;
            }
        }
        // Any rotation other than 0, 90, 180 or 270 gets only rotate and scale, with no centring.
        return matrix;
    }
    /**
     * correct Orientation of jpeg
     * @param fileName the jpeg image file name.
     * @return matrix that corrects the orientation stored in the jpeg EXIF data.
     */
    public static Matrix correctOrientation(String fileName) {
        Matrix matrix = new Matrix();
        try {
            ExifInterface exifInterface = new ExifInterface(fileName);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch(orientation){
                case ExifInterface.ORIENTATION_NORMAL:
                    // do nothing
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    // A rotation of -90 is the same as 270 degrees here.
                    matrix.setRotate(-90);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break ;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
            }
        } catch (IOException e) {/* do nothing */}
        return matrix;
    }
}
