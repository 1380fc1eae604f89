/*
 * Map of string keys to text rendering values; each setter puts one or more entries, overwriting
 * any earlier values under the same keys.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

import com.dranoto.dsg.text.TextRendererConstant;

import java.util.HashMap;

public class TextEffectRenderParam extends HashMap<String, Object> implements TextRendererConstant
{

	private static final long serialVersionUID = 1L;

	/**
	 * Seeds start and end at -1 so both keys exist before any text is set.
	 */
	public TextEffectRenderParam()
	{
		super();
		put("key.text.start", -1);
		put("key.text.end", -1);
	}

	public void setText(CharSequence text, int start, int end)
	{
		put("key.text", text);
		put("key.text.start", start);
		put("key.text.end", end);
	}
	
	/**
	 * Covers the whole text: for "abc", start is 0 and end is 3; null text throws at length()
	 * after key.text is already stored as null.
	 */
	public void setText(CharSequence text)
	{
		put("key.text", text);
		put("key.text.start", 0);
		put("key.text.end", text.length());
	}

	public void setTextColor(int textColor)
	{
		put("key.text.color", textColor);
	}

	public void setFont(String fontObjectType, Object font)
	{
		put("key.text.font", font);
		put("key.text.font.object.type", fontObjectType);		
	}
	
	public void setAlignment(int alignment)
	{
		put("key.text.alignment", alignment);
	}
}
