/*
 * An EditText that tells an optional listener when the back key reaches it before the input method
 * handles it, then passes the key on unchanged.
 */
package com.dranoto.samc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class SonyProjectEditText extends EditText {
    private OnBackPressListener onBackPressListener;

    public SonyProjectEditText(Context context) {
        super(context);
    }

    public SonyProjectEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SonyProjectEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The check is on the key code only, so the listener runs for both the down and the up
        // event of a back press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != onBackPressListener) {
                onBackPressListener.onBackPress();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnBackPressListener(OnBackPressListener listener) {
        onBackPressListener = listener;
    }

    public interface OnBackPressListener {
        void onBackPress();
    }
}
