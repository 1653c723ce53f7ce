/*
 * Base of the XML settings documents. init parses the document with the JDK's DOM parser, reading
 * the DTD from the class path at getDTDPath, never from the network. It hands the root element's
 * name to verifyDocumentType, each root attribute to parseDeploymentRootNodeValue and each child
 * element to parseDeploymentMainNode. The versions here take the attributes host, port and
 * taskmanager-interval and refuse anything else, so a subclass handles its own names first.
 */
package com.dorbevel.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class XMLServerConfig {
    protected XMLApplicationServerConfig parent;
    protected XMLServerConfig parentUserManager;

    protected int port;
    private InetAddress address;
    private long taskManagerInterval;

    public XMLServerConfig(XMLApplicationServerConfig parent, XMLServerConfig parentUserManager) {
        this.parent = parent;
        this.parentUserManager = parentUserManager;
    }

    public abstract void verifyDocumentType(String rootNodeName) throws InstantiationException;

    protected abstract int getDefaultPort();

    protected abstract String getDTDPath();

    /**
     * Address, port and interval start again from their defaults, so a second init holds only the
     * second document's values.
     */
    public void init(URL configXMLURL) throws InstantiationException, IOException {
        Element root;
        InputStream in = configXMLURL.openStream();
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) throws IOException {
                    InputStream dtd = XMLServerConfig.this.getClass().getClassLoader().getResourceAsStream(getDTDPath());
                    if (dtd == null)
                        throw new IOException("DTD not found on the class path: " + getDTDPath());
                    return new InputSource(dtd);
                }
            });
            InputSource source = new InputSource(in);
            source.setSystemId(configXMLURL.toString());
            root = builder.parse(source).getDocumentElement();
        } catch (SAXException e) {
            throw new InstantiationException("Error parsing " + configXMLURL + ": " + e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new InstantiationException(e.getMessage());
        } finally {
            in.close();
        }

        verifyDocumentType(root.getNodeName());
        port = getDefaultPort();
        address = null;
        taskManagerInterval = 0;

        NamedNodeMap attributes = root.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            parseDeploymentRootNodeValue(attribute.getNodeName(), attribute.getNodeValue());
        }

        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
                parseDeploymentMainNode(children.item(i));
        }
    }

    protected void parseDeploymentRootNodeValue(String name, String value) throws InstantiationException {
        try {
            if (name.equals("host"))
                address = InetAddress.getByName(value);
            else if (name.equals("port"))
                port = Integer.parseInt(value);
            else if (name.equals("taskmanager-interval"))
                taskManagerInterval = Long.parseLong(value);
            else
                throw new InstantiationException("Unknown attribute '" + name + "' in the root element");
        } catch (NumberFormatException e) {
            throw new InstantiationException("Invalid number in the " + name + " attribute: " + value);
        } catch (UnknownHostException e) {
            throw new InstantiationException("Unknown host in the host attribute: " + value);
        }
    }

    public void parseDeploymentMainNode(Node node) throws InstantiationException {
        throw new InstantiationException("Unknown element <" + node.getNodeName() + ">");
    }

    /**
     * The wildcard address when the document names no host.
     */
    public InetAddress getAddress() {
        return address != null ? address : new InetSocketAddress(0).getAddress();
    }

    public int getPort() {
        return port;
    }

    public long getTaskManagerInterval() {
        return taskManagerInterval;
    }
}
