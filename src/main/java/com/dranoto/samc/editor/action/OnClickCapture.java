/*
 * Handles the editor's capture button. It gives feedback that matches the ringer mode, flashes a
 * fading overlay, and saves the frame under the timeline pointer as a JPEG. On Android 10 (Q) and
 * later, execute calls makeJpegQ, which creates a MediaStore row through insertImageIntoMediaStore
 * and writes into that row's stream. On older versions it calls makeJpeg, which writes a file
 * straight into the output folder. Both writers work out the capture time, fetch the frame through
 * SamcUtil.getFrameAtTimeMs, apply the item's mirror and 180-degree turn, then have the media
 * scanner index the image and show a toast once scanning ends. The save runs synchronously inside
 * execute, while sound, vibration and flash are queued on the capture button.
 */
package com.dranoto.samc.editor.action;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.Pointer;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.util.StorageManagerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OnClickCapture extends ViewAction {

    private static final String TAG = "com.dranoto.samc.editor.action.OnClickCapture";

    /**
     * SimpleDateFormat pattern in which the quoted parts are literal text, so each name is "SAC-",
     * an eight-digit date, "-", a six-digit time and ".jpg", with one-second resolution.
     */
    String DEFAULT_OUTPUT_FILE_NAME = "'SAC-'yyyyMMdd'-'HHmmss'.jpg'";

    @Override
    public void execute(Context context) {
        EditorActivity activity = ContextUtil.toEditorActivity(context);
        // check RingerMode and play the sound
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Silent mode gives no feedback, vibrate mode gives a 100 ms vibration, and normal mode
        // plays the shutter click; any other value falls through the switch with no feedback.
        int ringerMode = audio.getRingerMode();
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                // do nothing
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                // Posting to the capture button queues the vibration on the UI thread instead of
                // running it inline before the save.
                activity.getCaptureButton().post(new Runnable() {
                    @Override
                    public void run() {
                        Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(100);
                    }
                });
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                activity.getCaptureButton().post(new Runnable() {
                    @Override
                    public void run() {
                        MediaActionSound sound = new MediaActionSound();
                        sound.play(MediaActionSound.SHUTTER_CLICK);
                    }
                });
                break;
        }
        // Start Animation
        activity.getCaptureButton().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 150 ms after the click: the overlay is shown fully opaque and fades to
                // transparent over 500 ms.
                activity.getImgCaptureEffect().setVisibility(View.VISIBLE);
                AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0f);
                alphaAnim.setDuration(500);
                alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Without fillAfter the view snaps back to full alpha when the animation
                        // ends, so hiding it keeps the overlay from reappearing opaque.
                        activity.getImgCaptureEffect().setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                activity.getImgCaptureEffect().startAnimation(alphaAnim);
            }
        }, 150);

        // Q and later must write through MediaStore; earlier versions write a plain file into the
        // output folder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

            makeJpegQ(context);
        } else {
            makeJpeg(context);
        }

    }

    /**
     * Creates an empty JPEG row in the external images collection, with the display name and a
     * relative path taken from the output folder name, and returns its content Uri for writing.
     * Within this class it is only called from makeJpegQ, which execute runs only on Q and later,
     * so the primary external volume branch is the one taken.
     */
    private Uri insertImageIntoMediaStore(Context context, String imageFileName) {
        EditorActivity activity = ContextUtil.toEditorActivity(context);
        Log.i(TAG, String.format("::insertImageIntoMediaStore: add to collection: %s", imageFileName));
        Log.i(TAG, String.format("::insertImageIntoMediaStore: add to collection: %s", StorageManagerUtil.getOutputFolderName(context)));

        ContentResolver resolver = activity.getContentResolver();
        Uri uriExternalData;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            uriExternalData = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            uriExternalData = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageFileName);
        contentValues.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, StorageManagerUtil.getOutputFolderName(context));
        contentValues.put(MediaStore.Video.VideoColumns.MIME_TYPE, "image/jpeg");

        final Uri resultUri = resolver.insert(uriExternalData, contentValues);
        Log.i(TAG, String.format("::insertImageIntoMediaStore: add to collection: imageUri: %s", resultUri.toString()));
        return resultUri;
    }

    /**
     * Saves the current frame through MediaStore; it returns quietly if there is no project, if
     * the pointer is past the last video item, or if no frame could be decoded.
     */
    private void makeJpegQ(Context context) {
        final EditorActivity activity = ContextUtil.toEditorActivity(context);

        if (activity.getSamcApplication().getCurrentProject() == null) {
            return;
        }
        List<VideoItem> videoItems = activity.getSamcApplication().getCurrentProject().getVideoItems();
        Pointer pointer = activity.getViewTimeline().getCurrentPointer();
        // Guards the get below: with 3 items, a pointer index of 3 or more returns without
        // capturing.
        if (videoItems.size() <= pointer.index) {
            return;
        }

        SimpleDateFormat format = new SimpleDateFormat(DEFAULT_OUTPUT_FILE_NAME);
        String imageFileName = format.format(new Date(System.currentTimeMillis()));

        VideoItem item = videoItems.get(pointer.index);
        float timeMsForCapture;
        // During preview playback the time is interpolated inside the item's split interval. For
        // example, start 2000 ms, duration 4000 ms and factor 0.25 give 2000 + 4000 × 0.25 = 3000
        // ms.
        if (activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.EditorState.PLAY_PREVIEW)) {
            Interval splitBeforeInterval = item.getSplitInterval();

            timeMsForCapture = splitBeforeInterval.getStartTimeMs() + splitBeforeInterval.getDuration() * pointer.factor;
        } else {
            // Otherwise the stored capture time is divided by 1000, so 3,500,000 becomes 3500.
            timeMsForCapture = activity.getSamcApplication().getItemStore().getTimeUsForCapture() * 1f / 1000f;
        }
        Log.i(TAG, "::makeJpeg:: getTimeMsForCapture: " + timeMsForCapture);

        Bitmap bmp;

        // in portrait mode, ensure the bmp surface is in portrait.
        // for landscape mode, the longer side is the width
        if (item.getIsPortrait()) {
            // Portrait items get the shorter side as width: a 1920×1080 video is requested as 1080
            // wide by 1920 high, and a landscape item as 1920 by 1080.
            bmp = SamcUtil.getFrameAtTimeMs(item.getVideoPath(), Math.min(item.getVideoWidth(), item.getVideoHeight()),
                    Math.max(item.getVideoWidth(), item.getVideoHeight()), timeMsForCapture, item.getIsPortrait());
        } else {
            bmp = SamcUtil.getFrameAtTimeMs(item.getVideoPath(), Math.max(item.getVideoWidth(), item.getVideoHeight()),
                    Math.min(item.getVideoWidth(), item.getVideoHeight()), timeMsForCapture, item.getIsPortrait());
        }

        if (bmp != null) {

            // A flip value of -1 mirrors the frame horizontally by scaling x by -1; createBitmap
            // returns a new bitmap, which replaces bmp.
            if (item.getFlip() == -1) {
                Matrix m = new Matrix();
                m.preScale(-1, 1);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }

            // Only a rotation of exactly 180 is applied to the saved frame; other values leave it
            // unrotated.
            if (item.getRotation() == 180) {
                Matrix m = new Matrix();
                m.postRotate(180);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }

            try {
                // The MediaStore row must exist before there is a Uri whose output stream can be
                // opened.
                Uri imageUri = insertImageIntoMediaStore(context, imageFileName);
                OutputStream fos = activity.getContentResolver().openOutputStream(imageUri);

                // Quality 100 is the JPEG maximum; the bitmap can be recycled right after compress
                // because its bytes are already in the stream.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                bmp.recycle();
                fos.flush();
                fos.close();

                // The scanner takes file paths, so the new content Uri is turned back into a path
                // first.
                String imageFilepath = StorageManagerUtil.getImagePathFromURI(context, imageUri);
                Log.i(TAG, String.format("::insertImageIntoMediaStore: imageFilepath: %s", imageFilepath));
                MediaScannerConnection.scanFile(activity, new String[]{imageFilepath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                // Posting to the capture button runs the cleanup and the "saved"
                                // toast on the UI thread.
                                activity.getCaptureButton().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        SamcUtil.recycleCapturedBitmap();
                                        activity.showToast(activity.getString(R.string.txt_video_frame_saved_to_my_album));
                                    }
                                });
                            }
                        });
            } catch (Exception e) {
                // Any failure in writing or scanning is only printed, so no toast appears for that
                // capture.
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as makeJpegQ for versions before Q, but the JPEG is written with a
     * FileOutputStream to a file in the output folder.
     */
    private void makeJpeg(Context context) {
        final EditorActivity activity = ContextUtil.toEditorActivity(context);

        if (activity.getSamcApplication().getCurrentProject() == null) {
            return;
        }
        List<VideoItem> videoItems = activity.getSamcApplication().getCurrentProject().getVideoItems();
        Pointer pointer = activity.getViewTimeline().getCurrentPointer();
        if (videoItems.size() <= pointer.index) {
            return;
        }

        SimpleDateFormat format = new SimpleDateFormat(DEFAULT_OUTPUT_FILE_NAME);
        String imageFileName = format.format(new Date(System.currentTimeMillis()));
        // The parent folder is created first, because the FileOutputStream opened below throws if
        // it does not exist.
        File imagefile = new File(StorageManagerUtil.getOutputFolder(context), imageFileName);
        imagefile.getParentFile().mkdirs();

        VideoItem item = videoItems.get(pointer.index);
        float timeMsForCapture;
        if (activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.EditorState.PLAY_PREVIEW)) {
            Interval splitBeforeInterval = item.getSplitInterval();

            // Same time rule as makeJpegQ: interval start plus duration times factor during
            // preview, otherwise the stored value divided by 1000.
            timeMsForCapture = splitBeforeInterval.getStartTimeMs() + splitBeforeInterval.getDuration() * pointer.factor;
        } else {
            timeMsForCapture = activity.getSamcApplication().getItemStore().getTimeUsForCapture() * 1f / 1000f;
        }
        Log.i(TAG, "::makeJpeg:: getTimeMsForCapture: " + timeMsForCapture);

        Bitmap bmp;

        // in portrait mode, ensure the bmp surface is in portrait.
        // for landscape mode, the longer side is the width
        if (item.getIsPortrait()) {
            bmp = SamcUtil.getFrameAtTimeMs(item.getVideoPath(), Math.min(item.getVideoWidth(), item.getVideoHeight()),
                    Math.max(item.getVideoWidth(), item.getVideoHeight()), timeMsForCapture, item.getIsPortrait());
        } else {
            bmp = SamcUtil.getFrameAtTimeMs(item.getVideoPath(), Math.max(item.getVideoWidth(), item.getVideoHeight()),
                    Math.min(item.getVideoWidth(), item.getVideoHeight()), timeMsForCapture, item.getIsPortrait());
        }

        if (bmp != null) {

            if (item.getFlip() == -1) {
                Matrix m = new Matrix();
                m.preScale(-1, 1);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }

            if (item.getRotation() == 180) {
                Matrix m = new Matrix();
                m.postRotate(180);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }

            try {
                OutputStream fos = new FileOutputStream(imagefile);

                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                bmp.recycle();
                fos.flush();
                fos.close();

                // The absolute path of the file just written is scanned so it shows in the
                // gallery; the toast follows once scanning completes.
                MediaScannerConnection.scanFile(activity, new String[]{imagefile.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                activity.getCaptureButton().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        SamcUtil.recycleCapturedBitmap();
                                        activity.showToast(activity.getString(R.string.txt_video_frame_saved_to_my_album));
                                    }
                                });
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
