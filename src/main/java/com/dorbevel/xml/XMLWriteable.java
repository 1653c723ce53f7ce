/*
 * A settings object that writes itself back as one XML element.
 */
package com.dorbevel.xml;

import java.io.PrintWriter;

public interface XMLWriteable {
    void writeXML(PrintWriter out, String indention);
}
