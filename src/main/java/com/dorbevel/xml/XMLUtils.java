/*
 * Small helpers for reading DOM attributes and writing XML text by hand.
 */
package com.dorbevel.xml;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

public class XMLUtils {

    /**
     * Escapes the characters that may not stand as they are in an attribute value.
     */
    public static String encode(String text) {
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': buffer.append("&amp;"); break;
                case '<': buffer.append("&lt;"); break;
                case '>': buffer.append("&gt;"); break;
                case '"': buffer.append("&quot;"); break;
                case '\'': buffer.append("&apos;"); break;
                default: buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Returns null when the attribute is absent.
     */
    public static String getNodeAttribute(Node node, String name) {
        Node attribute = node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    /**
     * Writes name="value" with a leading space, or nothing when the value is null.
     */
    public static void writeAttribute(PrintWriter out, String name, String value) {
        if (value != null)
            out.print(" " + name + "=\"" + encode(value) + "\"");
    }

    public static void writeAll(List list, PrintWriter out, String indention) {
        for (Iterator i = list.iterator(); i.hasNext();) {
            ((XMLWriteable) i.next()).writeXML(out, indention);
        }
    }
}
