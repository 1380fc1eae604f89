package com.dranoto.samc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * RadioButton that draws its button drawable in the middle of the view instead of at the left
 * edge, for tabs that show only an icon. The drawable comes from android:button (or the radio
 * button style) and follows the button's checked, pressed and enabled states.
 */
public class RadioButtonCenter extends RadioButton {

    private Drawable buttonDrawable;

    public RadioButtonCenter(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Resolved the same way as the platform resolves the button, so a style works as well.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.button},
                android.R.attr.radioButtonStyle, 0);
        // Null when neither android:button nor the style gives a drawable. In that case nothing
        // extra is drawn.
        buttonDrawable = a.getDrawable(0);
        a.recycle();
        // The platform would draw the drawable at the left and reserve room for it.
        setButtonDrawable(null);
        if (buttonDrawable != null) {
            // With the callback set, an animated or changing drawable can invalidate this view.
            // verifyDrawable below accepts it for that.
            buttonDrawable.setCallback(this);
            // Set here because drawableStateChanged may run inside the super constructor, before
            // this field was assigned.
            buttonDrawable.setState(getDrawableState());
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful drawable can look different after a state change, so only then is it
        // reset and redrawn.
        if (buttonDrawable != null && buttonDrawable.isStateful()) {
            buttonDrawable.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidate requests from the drawable's callback would be ignored.
        return super.verifyDrawable(who) || who == buttonDrawable;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (buttonDrawable != null) {
            // Skips state-change animations, for example when the view is first shown or
            // reattached.
            buttonDrawable.jumpToCurrentState();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (buttonDrawable != null) {
            // A drawable without its own size (a colour, for example) fills the view.
            int width = buttonDrawable.getIntrinsicWidth() > 0 ? buttonDrawable.getIntrinsicWidth() : getWidth();
            int height = buttonDrawable.getIntrinsicHeight() > 0 ? buttonDrawable.getIntrinsicHeight() : getHeight();
            // Example: a 48x48 icon in a 120x60 view gets bounds 36,6 to 84,54. A drawable larger
            // than the view gets negative offsets and overhangs equally on both sides.
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            buttonDrawable.setBounds(left, top, left + width, top + height);
            buttonDrawable.draw(canvas);
        }
    }
}
