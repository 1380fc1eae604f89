/*
 * Holds an effect parameter id with its animation segments, filled through a constructor or
 * through chained setters.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

public class EffectParam {
    private static final String TAG = com.dranoto.dsg.mmap.api.videoeditor.EffectParam.class.getCanonicalName();
    public int paramId;
    public int numSeg;
    public AnimSeg[] seg;
    
    public EffectParam(){}
    
    /**
     * n is stored as given and is not checked against segArray's length, so numSeg and seg.length
     * can differ.
     */
    public EffectParam(int id, int n, AnimSeg[] segArray)
    {
        this.paramId = id;
        this.numSeg = n;
        this.seg = segArray;
    }
    
    /**
     * Each setter returns this, so the calls can be chained.
     */
    public EffectParam setParamId(int id)
    {
        paramId = id;
        return this;
    }
    
    public EffectParam setNumSeg(int n)
    {
        numSeg = n;
        return this;
    }
    
    public EffectParam setSeg(AnimSeg[] segArray)
    {
        seg = segArray;
        return this;
    }
}
