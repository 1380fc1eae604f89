package com.dranoto.dsg.text;

import java.util.Map;

/**
 * A renderer that replaces TextRenderer's own drawing; named in the parameters by class
 * ("key.text.custom.renderer.class", needs a public no-arg constructor) or given as an object.
 */
public interface CustomTextRenderer {
    /**
     * Receives the text parameter map; a frame whose renderParam is null falls back to these
     * parameters.
     */
    void init(Map<String, Object> param);

    /** Fills the buffer fields of frameParam with ARGB_8888 pixels. */
    TextRendererFrameParam getFrame(TextRendererFrameParam frameParam);

    void close();
}
