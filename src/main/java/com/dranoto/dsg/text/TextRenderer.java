/*
 * Turns a text string into a raw ARGB_8888 pixel buffer, or hands the work to a pluggable custom
 * renderer. Callers go through invoke with an instance, a command and an argument: create, then
 * init with a parameter map, then getFrame for each frame, then close. init keeps the map and may
 * install a custom renderer, and from then on getFrame and close delegate to it.
 */
package com.dranoto.dsg.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Map;

public class TextRenderer implements TextRendererConstant {
	
	private static final String TAG = TextRenderer.class.getName();
	
	/**
	 * Set by init from the class-name key or the object key; when non-null it handles every
	 * getFrame and close call.
	 */
	private CustomTextRenderer customTextRenderer;
	/**
	 * Wraps the map given to init; getFrame falls back to it when a frame carries no map of its
	 * own.
	 */
	private TextRendereInitParam rendereInitParam;
	
	/**
	 * Dispatches on the command string in params[1], with params[0] as the target instance and
	 * params[2] as the argument. create returns an instance that has not been initialised yet;
	 * close and unknown commands return null.
	 */
	public static Object invoke(Object[] params) {
		
		Log.i(TAG, "::invoke:" + params[1]);
		
		if (params[1].equals("create")) {
			return new TextRenderer();
		} else if (params[1].equals("init")) {
			return ((TextRenderer) params[0]).init((Map<String, Object>) params[2]);
		} else if (params[1].equals("close")) {
			((TextRenderer) params[0]).close();
		} else if (params[1].equals("getFrame")) {
			return ((TextRenderer) params[0]).getFrame((TextRendererFrameParam) params[2]);
		}
		
		return null;
	}
	
    private void close() {
    	if (customTextRenderer != null) {
    		customTextRenderer.close();
    	}
    }
	
	public TextRendereInitParam init(Map<String, Object> param) {
		Log.i(TAG, String.format("TextRenderer::init: %s", rendereInitParam));
		
		rendereInitParam = new TextRendereInitParam();
		rendereInitParam.renderParam = param;
		
		// A named class needs an accessible no-argument constructor; if loading or creating it
		// fails, the stack trace is printed and init carries on.
		String customTextRendererClass = (String) param.get("key.text.custom.renderer.class");
		if (customTextRendererClass != null) {
        	try {
				customTextRenderer = (CustomTextRenderer) Class.forName(customTextRendererClass).newInstance();
				customTextRenderer.init(param);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
        }
		
		// Checked after the class name, so when both keys are set the supplied object replaces the
		// instance built from the class.
		Object rendererObj = param.get("key.text.custom.renderer.object");
		if (rendererObj != null) {
			customTextRenderer = (CustomTextRenderer) rendererObj;
			customTextRenderer.init(param);
		}
		
		return rendereInitParam;
	}
	
    public TextRendererFrameParam getFrame(TextRendererFrameParam frameParam) {
    	if (customTextRenderer != null) {
    		return customTextRenderer.getFrame(frameParam);
    	}
    	
        int width = 1280;
        final float textSize = 72.0f;

        // A frame map replaces the init map as a whole; keys are not merged between the two.
        Map<String, Object> param = (Map<String, Object>) frameParam.renderParam;
        if (param == null) {
        	param = (Map<String, Object>) rendereInitParam.renderParam;
        }

        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);
        Object o = param.get("key.text.color");
        if (null != o) {
            paint.setColor((Integer) o);
        }
        paint.setTextSize(textSize);

        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

        o = param.get("key.text.alignment");
        if(null != o) {
            int alignmentValue = (Integer) o;

            // Bit 4 selects the opposite side and bit 0x10 the centre. The centre test runs
            // second, so a value of 0x14 yields ALIGN_CENTER, and with neither bit set the
            // alignment stays normal.
            if((alignmentValue & 4) == 4) {
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
            }

            if((alignmentValue & 0x10) == 0x10) {
                alignment = Layout.Alignment.ALIGN_CENTER;
            }
        }

        CharSequence text = (CharSequence) param.get("key.text");
        if(null == text) {
            text = "No Text Value or empty text (key.text) set";
        }
        int length = text.length();

        StaticLayout staticLayout = new StaticLayout(text, 0, length, paint, width,
                                                     alignment,
                                                     1.0f, 1.0f,
                                                     false,
                                                     null,
                                                     0);

        int height = staticLayout.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        staticLayout.draw(canvas);

        frameParam.bufferWidth = width;
        frameParam.bufferHeight = height;
        // Four bytes per ARGB_8888 pixel, so a layout 100 pixels high gives 1280 * 100 * 4 =
        // 512000 bytes.
        frameParam.bufferSize = frameParam.bufferWidth * frameParam.bufferHeight * 4;
        frameParam.buffer = ByteBuffer.allocateDirect(frameParam.bufferSize);

        bitmap.copyPixelsToBuffer(frameParam.buffer);
        // The pixels are now held in the buffer, so the bitmap's memory can be released straight
        // away.
        bitmap.recycle();

        return frameParam;
    }

}
