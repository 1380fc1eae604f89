package com.dranoto.dsg.text;

import java.util.HashMap;

/**
 * Text parameters for TextRenderHelper, keyed as TextRendererConstant lists.
 */
public class TextRenderParamMap extends HashMap<String, Object> implements TextRendererConstant {

    /**
     * HashMap is Serializable, so the subclass fixes its own serial version.
     */
    private static final long serialVersionUID = 1L;
}
