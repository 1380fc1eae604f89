package com.dranoto.dsg.text;

/**
 * Holds init input only; per-frame parameters travel in TextRendererFrameParam.
 */
public class TextRendereInitParam {
    /** The parameter map given to init. */
    public Object renderParam;

    public TextRendereInitParam() {
    }
}
