/*
 * Renders the "key.text" entry of a parameter map onto a canvas through a StaticLayout as wide as
 * the canvas. setRenderParam must be called before draw has anything to draw. Each draw builds a
 * fresh paint, takes colour, typeface and alignment flags from the map, and scales the text size
 * to the canvas width.
 */
package com.dranoto.dsg.text;

import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Draws the text of a parameter map across the top of a canvas, laid out like TextRenderer: white
 * unless "key.text.color" is set, 72 px for every 1280 px of width.
 */
public class TextRenderHelper {

    private static final float TEXT_SIZE_PER_1280 = 72.0f;

    private TextRenderParamMap renderParam;

    public TextRenderHelper() {
    }

    public void setRenderParam(TextRenderParamMap renderParam) {
        this.renderParam = renderParam;
    }

    /** Draws nothing when no text is set. */
    public void draw(Canvas canvas) {
        CharSequence text = renderParam != null ? (CharSequence) renderParam.get("key.text") : null;
        if (text == null || text.length() == 0) {
            return;
        }
        int width = canvas.getWidth();
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);
        Object color = renderParam.get("key.text.color");
        if (color != null) {
            // A colour value that is not an Integer throws ClassCastException here.
            paint.setColor((Integer) color);
        }
        Object font = renderParam.get("key.text.font");
        if (font instanceof Typeface) {
            paint.setTypeface((Typeface) font);
        }
        // A 1920 px wide canvas gives 72 * 1920 / 1280 = 108 px text.
        paint.setTextSize(TEXT_SIZE_PER_1280 * width / 1280f);

        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        Object alignmentValue = renderParam.get("key.text.alignment");
        if (alignmentValue != null) {
            // The centre bit is tested last, so a value with both bits set, such as 0x14, centres
            // the text.
            if (((Integer) alignmentValue & 4) == 4) {
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
            }
            if (((Integer) alignmentValue & 0x10) == 0x10) {
                alignment = Layout.Alignment.ALIGN_CENTER;
            }
        }
        // Lines wrap at the canvas width, and the layout is drawn from the canvas origin.
        StaticLayout layout = new StaticLayout(text, 0, text.length(), paint, width, alignment,
                1.0f, 1.0f, false, null, 0);
        layout.draw(canvas);
    }
}
