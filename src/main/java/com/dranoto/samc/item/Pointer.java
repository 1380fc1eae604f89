/*
 * A timeline position as a clip index plus a fraction within that clip, convertible to and from
 * one float; Project.getTimeAt reads it.
 */
package com.dranoto.samc.item;

public class Pointer {
	public int index;
	public float factor;
	
	public Pointer() {
	}
	
	public Pointer(int index, float factor) {
    	this.index = index;
    	this.factor = factor;
    }
	
	@Override
	public String toString() {
		return "Pointer [index=" + index + ", factor=" + factor + "]";
	}
	public float toFloat() { 
		return index + factor;
	}
	
	/**
	 * The cast truncates toward zero: 2.75 gives index 2 and factor 0.75, but -0.5 gives index 0
	 * and factor -0.5.
	 */
	public static Pointer fromFloat(float value) {
		Pointer result = new Pointer();
		result.index = (int) value;
		result.factor = value - result.index;
		return result;
	}
	
	public Pointer copy() {
		return new Pointer(index, factor);
	}
}
