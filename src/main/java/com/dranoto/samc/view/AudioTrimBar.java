/*
 * A horizontal audio bar with a playhead and a left trim handle that edits the trim start of the
 * project's current music item. Both positions are kept in pixels measured from the bar's start,
 * which sits leftMargin in from each edge, and the getters and setters expose them as percentages
 * of the bar width. Dragging a handle moves it, writes a new trim interval to the music item,
 * saves it through the project service and reports a millisecond time to the listener. During a
 * drag the playhead is kept at or after the trim start, and the trim start at or before the
 * playhead.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.item.Interval;
import com.dranoto.samc.util.ContextUtil;

public class AudioTrimBar extends View {

    private Rect rect = new Rect();
    private Paint paint = new Paint();
    /**
     * Pixels kept free at each end of the bar so the handle images can overhang it.
     */
    private int leftMargin = 50;

    private BitmapDrawable playlog;
    private BitmapDrawable trimLeft;
    /**
     * Playhead offset in pixels from leftMargin, not from the view's left edge.
     */
    private float currentSeekPos;
    /**
     * Trim start offset in pixels from leftMargin.
     */
    private float trimStartPos;
    private OnAudioTrimBarListner onAudioTrimBarListner;
    private Context context;
    /**
     * Set on ACTION_DOWN to route later moves to one handle, and cleared on up or cancel.
     */
    private boolean trimPressed;
    private boolean playLogPressed;
    private SamcApplication samcApplication;

    private static String TAG = "com.example.audiotrimbar.AudioTrimBar";

    public OnAudioTrimBarListner getOnAudioTrimBarListner() {
        return onAudioTrimBarListner;
    }

    public AudioTrimBar(Context context) {
        super(context);
        init(context);
    }

    public AudioTrimBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AudioTrimBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setOnAudioTrimBarListner(OnAudioTrimBarListner onAudioTrimBarListner) {
        this.onAudioTrimBarListner = onAudioTrimBarListner;
    }

    private void init(Context context) {
        this.context = context;
        playlog = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.playlog_mix_normal_big));
        trimLeft = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.music_trim_left_normal_big));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        samcApplication = ContextUtil.toSamcApplication(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        paint.setColor(Color.TRANSPARENT);
        rect.set(0, 0, width, height);
        canvas.drawRect(rect, paint);

        paint.setColor(getResources().getColor(R.color.color_darker_gray));
        rect.set(leftMargin, height / 2 - 5, width - leftMargin, height / 2 + 5);
        canvas.drawRect(rect, paint);

        paint.setColor(getResources().getColor(R.color.color_cyan));
        // Cyan fill up to the playhead; the dark cyan fill drawn next covers the part before the
        // trim start.
        rect.set(leftMargin, height / 2 - 5, (int) (currentSeekPos + leftMargin), height / 2 + 5);
        canvas.drawRect(rect, paint);

        paint.setColor(getResources().getColor(R.color.color_dark_cyan));
        rect.set(leftMargin, height / 2 - 5, (int) (trimStartPos + leftMargin), height / 2 + 5);
        canvas.drawRect(rect, paint);

        playlog.setBounds((int) (currentSeekPos) + leftMargin - playlog.getIntrinsicWidth() / 2, this.getHeight() / 2 - playlog.getIntrinsicHeight() / 2,
                (int) (currentSeekPos) + leftMargin + playlog.getIntrinsicWidth() / 2, this.getHeight() / 2 + playlog.getIntrinsicHeight() / 2);
        playlog.draw(canvas);

        // The trim image's right edge sits on the trim position, so the handle hangs to the left
        // of the point it marks.
        trimLeft.setBounds((int) trimStartPos + leftMargin - trimLeft.getIntrinsicWidth(), this.getHeight() / 2 - trimLeft.getIntrinsicHeight() / 2,
                (int) trimStartPos + leftMargin, this.getHeight() / 2 + trimLeft.getIntrinsicHeight() / 2);
        trimLeft.draw(canvas);
    }

    private int getBarWidth() {
        return getWidth() - leftMargin * 2;
    }

    public float getCurrentPos() {
        // Percent of the bar width; e.g. 250 px on a 1000 px bar gives 25.
        return 100 * currentSeekPos / getBarWidth();
    }

    public float getTrimStart() {
        return 100 * trimStartPos / getBarWidth();
    }

    public void setCurrentPos(float p) {
        // Converts a percentage back to pixels, clamped below at 0; values over 100 are not
        // clamped here.
        currentSeekPos = Math.max(0, 1.f * p * getBarWidth() / 100);
        invalidate();
    }

    public void setTrimStart(float s) {
        trimStartPos = Math.max(0, 1.f * s * getBarWidth() / 100);
        invalidate();
    }

    public interface OnAudioTrimBarListner {
        public void OnAudioTrimBarMoved(Context context, int position);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        //increase hit area
        Rect hitBounds = new Rect(trimLeft.getBounds().left - 70, trimLeft.getBounds().top - 30, trimLeft.getBounds().right + 32, trimLeft.getBounds().bottom + 20);

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The playhead is tested first, so where the two areas overlap the playhead wins.
            if (playlog.getBounds().contains(x, y)) {
                playLogPressed = true;
            } else if (hitBounds.contains(x, y)) {
                trimPressed = true;
            }
            // Stops parents from taking over the gesture while a handle may be dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int duration = samcApplication.getItemStore().getCurrentProjectMusicItem().getDuration();
            if (playLogPressed) {
                // Read before the playhead moves, so the listener gets the time of the previous
                // position.
                float originalTime = duration * getCurrentPos() / 100;

                // Clamped to the range from trimStartPos to the bar width.
                currentSeekPos = Math.min(Math.max(trimStartPos, x - leftMargin), getBarWidth());

                //trim if need
                if (trimStartPos > x - leftMargin) {

                    float newStartTime = duration * getTrimStart() / 100;

                    Interval interval = new Interval();
                    interval.setStartTimeMs((long) newStartTime);
                    interval.setEndTimeMs(samcApplication.getItemStore().getCurrentProjectMusicItem().getDuration());
                    samcApplication.getItemStore().getCurrentProjectMusicItem().setTrimInterval(interval);
                    samcApplication.getProjectService().updateMusicItem(samcApplication.getCurrentProject(), samcApplication.getItemStore().getCurrentProjectMusicItem());

                    //reset trimStartPos
                    trimStartPos = Math.min(Math.max(0, x - leftMargin), currentSeekPos);
                }

                if (onAudioTrimBarListner != null) {
                    onAudioTrimBarListner.OnAudioTrimBarMoved(context, (int) originalTime);
                }

            } else if (trimPressed) {
                int trimMinGap;
                try {
                    // Pixels for 5 seconds of audio, using integer division; e.g. a 1000 px bar
                    // and 200000 ms give 1000 / 200 * 5 = 25. Audio under 1000 ms makes duration /
                    // 1000 zero, and the resulting ArithmeticException is caught so the gap
                    // becomes 0.
                    trimMinGap = (int) getBarWidth() / (duration / 1000) * 5;
                } catch (Exception e) {
                    trimMinGap = 0;
                    e.printStackTrace();
                }

                // The trim start stays between 0 and the playhead, and at least trimMinGap before
                // the end of the bar.
                trimStartPos = Math.min(Math.max(0, x - leftMargin), currentSeekPos);
                trimStartPos = Math.min(trimStartPos, getBarWidth() - trimMinGap);

                float newStartTime = duration * getTrimStart() / 100;
                Interval interval = new Interval();
                interval.setStartTimeMs((long) newStartTime);
                interval.setEndTimeMs(samcApplication.getItemStore().getCurrentProjectMusicItem().getDuration());
                //duration must be at least 5 seconds
                if (samcApplication.getItemStore().getCurrentProjectMusicItem().getDuration() > 5000 && interval.getDuration() < 5000) {
                    interval.setStartTimeMs(interval.getEndTimeMs() - 5000);
                }
                samcApplication.getItemStore().getCurrentProjectMusicItem().setTrimInterval(interval);
                samcApplication.getProjectService().updateMusicItem(samcApplication.getCurrentProject(), samcApplication.getItemStore().getCurrentProjectMusicItem());

                float originalTime = duration * getCurrentPos() / 100;
                if (onAudioTrimBarListner != null) {
                    onAudioTrimBarListner.OnAudioTrimBarMoved(context, (int) originalTime);
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            playLogPressed = false;
            trimPressed = false;
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
        // Every event is consumed by this view, whichever action it carries.
        return true;
    }
}
