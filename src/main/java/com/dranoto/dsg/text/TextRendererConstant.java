package com.dranoto.dsg.text;

/**
 * Marks text parameter maps. Their keys: "key.text", "key.text.start", "key.text.end",
 * "key.text.color", "key.text.font", "key.text.font.object.type", "key.text.alignment" (bit 4:
 * opposite, bit 0x10: centre), "key.text.custom.renderer.class",
 * "key.text.custom.renderer.object".
 */
public interface TextRendererConstant {
}
