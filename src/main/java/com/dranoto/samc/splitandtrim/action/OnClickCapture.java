/*
 * Feedback is posted first and the flash is scheduled 150 ms ahead; the frame is then saved at
 * once on the calling thread, so the file work waits for neither. makeJpeg picks the capture time
 * by screen state and fetches the frame with width and height ordered by orientation, then applies
 * flip and rotation. It writes the JPEG through MediaStore or a plain file depending on the
 * Android version, and has the media scanner index it. Only the scan callback frees the captured
 * bitmap and shows the toast, and it posts that work to the UI thread.
 */
package com.dranoto.samc.splitandtrim.action;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.util.StorageManagerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles the capture button of the split-and-trim screen as the editor's capture does: ringer
 * aware feedback, a flash, and the frame under the pointer saved as a JPEG in the user's album.
 */
public class OnClickCapture extends ViewAction {

    private static final String TAG = "com.dranoto.samc.splitandtrim.action.OnClickCapture";

    /**
     * Quoted parts are literal: a capture at 14:05:09 on 3 March 2024 gives
     * "SAC-20240303-140509.jpg".
     */
    String DEFAULT_OUTPUT_FILE_NAME = "'SAC-'yyyyMMdd'-'HHmmss'.jpg'";

    @Override
    public void execute(Context context) {
        final SplitAndTrimActivity activity = ContextUtil.toSplitAndTrimActivity(context);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Silent mode gives no feedback, vibrate mode a 100 ms buzz, normal mode the shutter sound.
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
                // Posted to the capture button's queue, so the buzz runs after the current click
                // handling.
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
                        // A new MediaActionSound is made for each capture to play the shutter
                        // click.
                        MediaActionSound sound = new MediaActionSound();
                        sound.play(MediaActionSound.SHUTTER_CLICK);
                    }
                });
                break;
            default:
                break;
        }

        // The flash is shown 150 ms after the tap, then faded from full to no opacity over 500 ms.
        activity.getCaptureButton().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.getImgCaptureEffect().setVisibility(View.VISIBLE);
                AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0f);
                alphaAnim.setDuration(500);
                alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hiding the effect image at the end leaves it GONE, not merely
                        // transparent.
                        activity.getImgCaptureEffect().setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                activity.getImgCaptureEffect().startAnimation(alphaAnim);
            }
        }, 150);

        // Runs straight away on this thread, before the delayed flash has started.
        makeJpeg(activity);
    }

    private void makeJpeg(final SplitAndTrimActivity activity) {
        // Without a current project nothing is saved, though feedback and flash still happen.
        if (activity.getSamcApplication().getCurrentProject() == null) {
            return;
        }
        VideoItem item = activity.getSamcApplication().getCurrentProject().getCurrentEditVideoItem();

        // The name has one-second precision, so two captures in the same second get the same name.
        String imageFileName = new SimpleDateFormat(DEFAULT_OUTPUT_FILE_NAME).format(new Date(System.currentTimeMillis()));

        float timeMsForCapture;
        // While playing, the time is the split start plus the pointer's fraction of the split;
        // otherwise it is the time of the frame shown, stored in microseconds.
        if (activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.SplitAndTrimState.PLAY_PREVIEW)) {
            Interval splitInterval = item.getSplitInterval();
            // For example, a split starting at 2000 ms and lasting 4000 ms, with the pointer at
            // 0.25, gives 2000 + 4000 × 0.25 = 3000 ms.
            timeMsForCapture = splitInterval.getStartTimeMs()
                    + splitInterval.getDuration() * activity.getTrimVideoView().getCurrentPositionPointer();
        } else {
            // Multiplying by 1f makes the division floating point, so 1500 µs becomes 1.5 ms
            // rather than 1.
            timeMsForCapture = activity.getSamcApplication().getItemStore().getTimeUsForCapture() * 1f / 1000f;
        }
        Log.i(TAG, "::makeJpeg:: getTimeMsForCapture: " + timeMsForCapture);

        // A portrait frame is taken portrait; a landscape frame has the longer side as width.
        Bitmap bmp;
        if (item.getIsPortrait()) {
            // A 1920 by 1080 portrait video is asked for at width 1080 and height 1920, whatever
            // order the item stores them in.
            bmp = SamcUtil.getFrameAtTimeMs(item.getVideoPath(), Math.min(item.getVideoWidth(), item.getVideoHeight()),
                    Math.max(item.getVideoWidth(), item.getVideoHeight()), timeMsForCapture, item.getIsPortrait());
        } else {
            // The same video as landscape is asked for at 1920 by 1080.
            bmp = SamcUtil.getFrameAtTimeMs(item.getVideoPath(), Math.max(item.getVideoWidth(), item.getVideoHeight()),
                    Math.min(item.getVideoWidth(), item.getVideoHeight()), timeMsForCapture, item.getIsPortrait());
        }
        // No frame means no file, no scan and no toast.
        if (bmp == null) {
            return;
        }

        // The saved frame is mirrored and turned as the preview shows it.
        if (item.getFlip() == -1) {
            Matrix m = new Matrix();
            m.preScale(-1, 1);
            // preScale(-1, 1) mirrors left to right, and the filtered copy replaces bmp.
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }
        if (item.getRotation() == 180) {
            Matrix m = new Matrix();
            // Only a rotation of 180 is applied here; other values leave the frame as fetched.
            m.postRotate(180);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }

        try {
            // From Android Q on, the image is written through a MediaStore entry; before, straight
            // into the output folder.
            OutputStream fos;
            Uri imageUri = null;
            File imageFile = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                imageUri = insertImageIntoMediaStore(activity, imageFileName);
                fos = activity.getContentResolver().openOutputStream(imageUri);
            } else {
                imageFile = new File(StorageManagerUtil.getOutputFolder(activity), imageFileName);
                // The output folder is created if needed before the stream is opened.
                imageFile.getParentFile().mkdirs();
                fos = new FileOutputStream(imageFile);
            }

            // Quality 100 keeps the most detail, and the bitmap is recycled right after because
            // nothing uses it later.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            bmp.recycle();
            fos.flush();
            fos.close();

            // The scanner needs a path, so on Q and later the path is looked up from the new Uri.
            String imageFilePath = imageUri != null
                    ? StorageManagerUtil.getImagePathFromURI(activity, imageUri)
                    : imageFile.getAbsolutePath();
            // A null MIME type list lets the scanner infer the type from the .jpg extension.
            MediaScannerConnection.scanFile(activity, new String[]{imageFilePath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // The scan callback can arrive off the UI thread.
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
            // Any exception while writing or starting the scan is only printed, and no toast
            // appears.
            e.printStackTrace();
        }
    }

    /**
     * Creates an empty JPEG row in the primary external image collection under the app's output
     * folder and returns its content Uri.
     */
    private Uri insertImageIntoMediaStore(SplitAndTrimActivity activity, String imageFileName) {
        ContentResolver resolver = activity.getContentResolver();
        // Rows go to the image collection of the primary external volume.
        Uri uriExternalData = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageFileName);
        // RELATIVE_PATH places the file under the app's output folder name, and the row is created
        // before any bytes are written.
        contentValues.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, StorageManagerUtil.getOutputFolderName(activity));
        contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        Uri resultUri = resolver.insert(uriExternalData, contentValues);
        Log.i(TAG, String.format("::insertImageIntoMediaStore: imageUri: %s", resultUri));
        return resultUri;
    }
}
