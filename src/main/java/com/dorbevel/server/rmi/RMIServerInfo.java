/*
 * One server element of the rmi-server document: another RMI server to reach. The attributes are
 * kept as written, so writeXML gives the same element back.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLWriteable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class RMIServerInfo implements XMLWriteable {
    private String host;
    private String port;
    private String username;
    private String password;

    public RMIServerInfo(Node node) {
        host = XMLUtils.getNodeAttribute(node, "host");
        port = XMLUtils.getNodeAttribute(node, "port");
        username = XMLUtils.getNodeAttribute(node, "username");
        password = XMLUtils.getNodeAttribute(node, "password");
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void writeXML(PrintWriter out, String indention) {
        out.print(indention + "<server");
        XMLUtils.writeAttribute(out, "host", host);
        XMLUtils.writeAttribute(out, "port", port);
        XMLUtils.writeAttribute(out, "username", username);
        XMLUtils.writeAttribute(out, "password", password);
        out.println(" />");
    }
}
