package com.dranoto.dsg.mmas.api.advancevideomixer;

import com.dranoto.dsg.mmap.api.videorecord.FrameBuffer;

/**
 * A cross-fade between two frames: prepare draws the first and then the second, faded in by the
 * factor, into a texture of the first frame's size, which the mixer then draws like any frame.
 */
public class VmTransitionFrame implements VmFrame {

    private final VmFrame from;
    private final VmFrame to;
    private volatile float factor;
    private FrameBuffer frameBuffer;
    private VmTextureRender externalRender;
    private VmTextureRender normalRender;
    private TextureInfo textureInfo;

    public VmTransitionFrame(VmFrame from, VmFrame to) {
        this.from = from;
        this.to = to;
    }

    /**
     * @param factor 0 shows only the first frame, 1 only the second
     */
    public void setFactor(float factor) {
        this.factor = factor;
    }

    @Override
    public boolean isFrameReady() {
        return from.isFrameReady() && to.isFrameReady();
    }

    /** On the GL thread. */
    @Override
    public void prepare() {
        from.prepare();
        to.prepare();
        TextureInfo fromInfo = from.getTextureInfo();
        if (frameBuffer == null) {
            frameBuffer = new FrameBuffer();
            frameBuffer.create(fromInfo.width, fromInfo.height);
            externalRender = new VmTextureRender(VmTextureRender.TextureType.EXTERNAL);
            externalRender.validate();
            normalRender = new VmTextureRender(VmTextureRender.TextureType.NORMAL);
            normalRender.validate();
            textureInfo = new TextureInfo(frameBuffer.getTextureId(), VmTextureRender.TextureType.NORMAL,
                    fromInfo.rotation, fromInfo.width, fromInfo.height);
        }
        frameBuffer.bind(textureInfo.width, textureInfo.height);
        VmTextureRender.clearFrame();
        draw(fromInfo, 1f);
        draw(to.getTextureInfo(), Math.max(0f, Math.min(1f, factor)));
        frameBuffer.unBind();
    }

    private void draw(TextureInfo info, float alpha) {
        VmTextureRender render = info.type == VmTextureRender.TextureType.EXTERNAL ? externalRender : normalRender;
        render.drawFrame(info, null, alpha);
    }

    @Override
    public void resume() {
        from.resume();
        to.resume();
    }

    @Override
    public void pause() {
        from.pause();
        to.pause();
    }

    @Override
    public void resumeAfter(long ns) {
        from.resumeAfter(ns);
        to.resumeAfter(ns);
    }

    @Override
    public TextureInfo getTextureInfo() {
        return textureInfo != null ? textureInfo : from.getTextureInfo();
    }
}
