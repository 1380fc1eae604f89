/*
 * Holds a texture's id, type, rotation and size, and derives an aspect ratio that accounts for
 * rotation.
 */
package com.dranoto.dsg.mmas.api.advancevideomixer;

public class TextureInfo {
	public int textureId;
	public VmTextureRender.TextureType type;
	public int rotation;
	public int width;
	public int height;

	public TextureInfo(int textureId, VmTextureRender.TextureType type, int rotation, int width, int height) {
		this.textureId = textureId;
		this.type = type;
		this.rotation = rotation;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * A rotation of 90 or 270 swaps the axes, so height/width is used. For example, 1920x1080 at
	 * 90 gives 0.5625. A zero divisor yields an infinite or NaN float.
	 */
	public float getAspecRatio() {
		float aspecRatio = 1;
		if (rotation == 90 || rotation == 270) {
			aspecRatio = 1.0f * this.height / this.width;
		} else {
			aspecRatio = 1.0f * this.width / this.height;
		}
		return aspecRatio;
	}

	@Override
	public String toString() {
		return "TextureInfo [textureId=" + textureId + ", type=" + type + ", rotation=" + rotation + ", width=" + width
				+ ", height=" + height + "]";
	}

	
}
