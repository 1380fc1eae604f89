/*
 * Draws a strip of black-outlined square cells whose height is a tenth of the view's width, and
 * fills them with frames from a video. setVideoPath reads the duration and starts a background
 * task that grabs ten evenly spaced frames into the shared thumbs array, each scaled to 100 by
 * 100. The task invalidates after each frame. onDraw paints whichever slots are loaded, spreading
 * the ten thumbs across however many cells fit.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ThumbView extends View {

    private static String TAG = ThumbView.class.getName();

    private Paint paint = new Paint();

    private Rect rect = new Rect();

    /**
     * Written from the worker thread and read in onDraw; a null slot is simply drawn as an empty
     * outlined cell.
     */
    private Bitmap[] thumbs = new Bitmap[10];

    private int maxWidth;

    private int videoDuration;
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    private String videoPath;

    public ThumbView(Context context) {
        super(context);
        init();
    }

    public ThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);

        Log.i(TAG, "::onMeasure: " + width);

        // The height spec is ignored. For example, a 400 px width gives a 40 px tall strip.
        setMeasuredDimension(width, width / 10);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int height = getHeight();

        int itemCount = 10;

        // Without maxWidth, ten cells are drawn; otherwise as many whole squares as fit, e.g. 600
        // / 40 = 15.
        if (maxWidth > 0) {
            itemCount = maxWidth / getHeight();

        }

        // draw bitmap
        if (videoPath != null) {
            for (int i = 0; i < itemCount; i++) {
                // Cell i shows thumb (i * 10) / itemCount. With 5 cells that is thumbs 0, 2, 4, 6
                // and 8; with 20 cells each thumb appears twice.
                if (thumbs[(i * 10) / itemCount] != null) {
                    rect.set(i * height, 0, i * height + height, height);
                    canvas.drawBitmap(thumbs[(i * 10) / itemCount], null, rect, paint);
                }
            }
        }

        // draw rect
        for (int i = 0; i < itemCount; i++) {
            canvas.drawRect(i * height, 0, i * height + height, height, paint);
        }

    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        // The duration is read synchronously on the calling thread; only the frame grabbing runs
        // in the background.
        retriever.setDataSource(videoPath);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        videoDuration = Integer.parseInt(duration);

        new LoadThumbAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Log.i(TAG, "sss::setVideoPath: d = " + videoDuration);
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    /**
     * Takes effect on the next draw, since no invalidate is requested here.
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    private class LoadThumbAsync extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // The duration is in milliseconds and getFrameAtTime takes microseconds, hence the
            // factor of 1000. A 25000 ms video gives frames at 0, 2.5 s, and so on up to 22.5 s.
            int interval = videoDuration / 10;

            for (int i = 0; i < 10; i++) {
                Bitmap frameAtTime = retriever.getFrameAtTime(interval * 1000L * i, MediaMetadataRetriever.OPTION_CLOSEST);

                if (frameAtTime != null) {
                    thumbs[i] = Bitmap.createScaledBitmap(frameAtTime, 100, 100, false);
                }

                // onProgressUpdate runs on the main thread, so each frame appears as soon as it is
                // loaded.
                publishProgress();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            invalidate();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            invalidate();
        }
    }
}
