package com.dranoto.dsg.mmap.api.videorecord;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame buffers holding recorded frames until the saving thread has encoded them, plus one
 * texture for the text overlay. renderTex[i] is the texture of slot i. All calls come from the GL
 * thread.
 */
public class FrameBufferHelper {

    private static final int INITIAL_SLOTS = 8;

    public int[] renderTex = new int[0];
    public int[] renderTexText = new int[1];
    private final List<FrameBuffer> slots = new ArrayList<>();
    private final List<Boolean> inUse = new ArrayList<>();
    private FrameBuffer text;
    private int width;
    private int height;

    /**
     * Takes a free slot at width x height. When every slot is taken a new one is added and its
     * index is returned negated, to tell the caller the saving thread is falling behind.
     */
    public synchronized int getOffset(int width, int height) {
        if (width != this.width || height != this.height) {
            deleteSlots();
            this.width = width;
            this.height = height;
            while (slots.size() < INITIAL_SLOTS) {
                addSlot();
            }
        }
        for (int i = 0; i < slots.size(); i++) {
            if (!inUse.get(i)) {
                inUse.set(i, true);
                return i;
            }
        }
        int index = addSlot();
        inUse.set(index, true);
        return -index;
    }

    private int addSlot() {
        FrameBuffer frameBuffer = new FrameBuffer();
        frameBuffer.create(width, height);
        slots.add(frameBuffer);
        inUse.add(false);
        int[] textures = new int[slots.size()];
        for (int i = 0; i < textures.length; i++) {
            textures[i] = slots.get(i).getTextureId();
        }
        renderTex = textures;
        return slots.size() - 1;
    }

    public synchronized void beforeRender(int offset, int width, int height) {
        slots.get(offset).bind(width, height);
    }

    public void unBind() {
        if (!slots.isEmpty()) {
            slots.get(0).unBind();
        }
    }

    public synchronized void giveBackOffset(int offset) {
        if (offset >= 0 && offset < inUse.size()) {
            inUse.set(offset, false);
        }
    }

    public void setupTextRenderToTexture(Bitmap bitmap) {
        if (text == null) {
            text = new FrameBuffer();
        }
        text.setupTextRenderToTexture(bitmap);
        renderTexText[0] = text.getTextureId();
    }

    public void deleteTexTexture() {
        if (text != null) {
            text.delete();
            text = null;
        }
        renderTexText[0] = 0;
    }

    public synchronized void deleteAllFBs() {
        deleteSlots();
        deleteTexTexture();
        width = 0;
        height = 0;
    }

    private void deleteSlots() {
        for (FrameBuffer frameBuffer : slots) {
            frameBuffer.delete();
        }
        slots.clear();
        inUse.clear();
        renderTex = new int[0];
    }
}
