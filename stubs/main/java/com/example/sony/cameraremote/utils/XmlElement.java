/*
 * A small replacement for the camera remote-API client, written for this project: an XML element
 * tree (device descriptions, SOAP replies, DIDL-Lite listings). Elements and attributes are found by
 * their local names, without namespace prefixes. A child that is not there reads as an empty
 * element, so lookups can be chained.
 */
package com.example.sony.cameraremote.utils;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlElement {
    private static final String TAG = XmlElement.class.getName();

    private String name = "";
    private String value = "";
    private final Map<String, String> attributes = new HashMap<String, String>();
    private final List<XmlElement> children = new ArrayList<XmlElement>();

    /**
     * Parses a document and returns its root element; text that is not well-formed XML gives an
     * empty element.
     */
    public static XmlElement parse(String xml) {
        if (xml == null || xml.length() == 0) {
            return new XmlElement();
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml));

            XmlElement root = null;
            Deque<XmlElement> open = new ArrayDeque<XmlElement>();
            Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    XmlElement element = new XmlElement();
                    element.name = parser.getName();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    if (open.isEmpty()) {
                        root = element;
                    } else {
                        open.peek().children.add(element);
                    }
                    open.push(element);
                    texts.push(new StringBuilder());
                } else if (event == XmlPullParser.TEXT) {
                    if (!texts.isEmpty()) {
                        texts.peek().append(parser.getText());
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    XmlElement element = open.pop();
                    element.value = texts.pop().toString().trim();
                }
            }
            return root != null ? root : new XmlElement();
        } catch (XmlPullParserException | IOException e) {
            Log.w(TAG, "::parse: " + e.getMessage());
            return new XmlElement();
        }
    }

    /**
     * The first child with this local name, or an empty element.
     */
    public XmlElement findChild(String name) {
        for (XmlElement child : children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return new XmlElement();
    }

    /**
     * Every child with this local name, in document order.
     */
    public List<XmlElement> findChildren(String name) {
        List<XmlElement> found = new ArrayList<XmlElement>();
        for (XmlElement child : children) {
            if (child.name.equals(name)) {
                found.add(child);
            }
        }
        return found;
    }

    /**
     * The element's text, trimmed; "" when it has none.
     */
    public String getValue() {
        return value;
    }

    public int getIntValue(int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getAttribute(String name, String defaultValue) {
        String attribute = attributes.get(name);
        return attribute != null ? attribute : defaultValue;
    }

    public int getIntAttribute(String name, int defaultValue) {
        String attribute = attributes.get(name);
        if (attribute == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(attribute.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
