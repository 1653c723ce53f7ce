/*
 * The access mask of a server: a default mode, allow or deny, and the regions that it names, each
 * a host name or an IPv4 address with a netmask, with its own mode. getSet reads the access-mask
 * element and throws IllegalArgumentException on a malformed one; writeXML writes it back.
 */
package com.dorbevel.net;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLWriteable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An absent default attribute leaves the set allowing; regions keep document order.
 */
public class AccessRegionSet implements XMLWriteable {
    private boolean defaultAllow = true;
    private List regions = new ArrayList(); // of Region

    /**
     * Whitespace and comment nodes are skipped; any element other than region throws, and an empty
     * access-mask yields no regions.
     */
    public static AccessRegionSet getSet(Node node) {
        AccessRegionSet set = new AccessRegionSet();
        String mode = XMLUtils.getNodeAttribute(node, "default");
        if (mode != null)
            set.defaultAllow = isAllow(mode);

        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if (!child.getNodeName().equals("region"))
                throw new IllegalArgumentException("unknown element <" + child.getNodeName() + "> in <access-mask>");
            set.regions.add(new Region(child));
        }
        return set;
    }

    public void writeXML(PrintWriter out, String indention) {
        // The default is always written, so reading a mask without one and writing it back adds
        // default="allow".
        out.println(indention + "<access-mask default=\"" + (defaultAllow ? "allow" : "deny") + "\">");
        XMLUtils.writeAll(regions, out, indention + "\t");
        out.println(indention + "</access-mask>");
    }

    /**
     * Matching is exact: null or "Allow" throws, so every region must carry a lowercase mode.
     */
    static boolean isAllow(String mode) {
        if (!"allow".equals(mode) && !"deny".equals(mode))
            throw new IllegalArgumentException("mode must be allow or deny, not " + mode);
        return mode.equals("allow");
    }

    /**
     * Refuses anything but four dotted numbers from 0 to 255.
     */
    static void checkAddress(String name, String address) {
        // The -1 limit keeps trailing empty parts, so "10.0.0." gives four parts and fails on the
        // empty one; a null address gives none.
        String[] parts = address == null ? new String[0] : address.split("\\.", -1);
        boolean valid = parts.length == 4;
        for (int i = 0; valid && i < 4; i++)
            valid = parts[i].matches("\\d{1,3}") && Integer.parseInt(parts[i]) <= 255;
        if (!valid)
            throw new IllegalArgumentException("region " + name + " is not an IPv4 address: " + address);
    }

    static class Region implements XMLWriteable {
        private String host;
        private String ip;
        private String netmask;
        private boolean allow;

        Region(Node node) {
            host = XMLUtils.getNodeAttribute(node, "host");
            ip = XMLUtils.getNodeAttribute(node, "ip");
            netmask = XMLUtils.getNodeAttribute(node, "netmask");
            allow = isAllow(XMLUtils.getNodeAttribute(node, "mode"));
            // Both or neither of host and ip throws; only an ip has its netmask checked, so a
            // netmask beside a host is kept unchecked and written back.
            if ((host == null) == (ip == null))
                throw new IllegalArgumentException("a region names either a host or an ip");
            if (ip != null) {
                checkAddress("ip", ip);
                checkAddress("netmask", netmask);
            }
        }

        public void writeXML(PrintWriter out, String indention) {
            out.print(indention + "<region");
            XMLUtils.writeAttribute(out, "host", host);
            XMLUtils.writeAttribute(out, "ip", ip);
            XMLUtils.writeAttribute(out, "netmask", netmask);
            out.println(" mode=\"" + (allow ? "allow" : "deny") + "\" />");
        }
    }
}
