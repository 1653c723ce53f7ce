/*
 * Reads and writes the rmi-server deployment document. The inherited parser calls
 * verifyDocumentType, then parseDeploymentRootNodeValue for root attributes and
 * parseDeploymentMainNode for each child element. These fill the server list, access mask,
 * call-serialisation flag and cluster settings held here. writeXML renders that state back as XML,
 * and init lets the port.rmi system property override the parsed port. The cluster id attribute
 * lands in the static islandId, so it is shared by every instance in the class loader.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.security.SecuritySensitive;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

public class XMLRMIServerConfig extends XMLServerConfig implements RMIServerConfig {
    /**
     * Stays null until the first server element is added; getNodes hides that by returning an
     * empty list.
     */
    private List nodes; // of RMIServerInfo
    private boolean clustered;

    private InetAddress clusteringAddress;
    private int clusteringPort;
    private long clusteringID;
    private String clusterUsername;
    private String clusterPassword;

    /**
     * Returns every parsed field to its pre-parse value so the object can be filled again; the
     * static islandId is left untouched.
     */
    public void reset() {
        nodes = null;

        clustered = false;
        clusteringAddress = null;
        clusteringID = 0L;
        clusteringPort = 0;
        clusterUsername = null;
        clusterPassword = null;

        accessRegionSet = null;
        serializeCalls = false;
    }

    /**
     * Set from the root attribute serialize-connection-calls; any value other than a
     * case-insensitive "true" leaves it false.
     */
    private boolean serializeCalls = false;
    private AccessRegionSet accessRegionSet;


    public XMLRMIServerConfig(XMLApplicationServerConfig parent) {
        this(parent, parent);
    }

    public XMLRMIServerConfig(XMLApplicationServerConfig parent,
                              XMLServerConfig parentUserManager) {
        super(parent, parentUserManager);
    }

    /**
     * Rejects any document whose root element is not rmi-server.
     */
    public void verifyDocumentType(String  rootNodeName) throws InstantiationException {
        if(!rootNodeName.equals("rmi-server"))
            throw new InstantiationException("rmi-server document type expected");
    }

    /**
     * Only serialize-connection-calls is handled here; every other root attribute is left to the
     * parent parser.
     */
    protected void parseDeploymentRootNodeValue(String name, String value)
            throws InstantiationException {
        if(name.equals("serialize-connection-calls"))
            serializeCalls = "true".equalsIgnoreCase(value);
        else
            super.parseDeploymentRootNodeValue(name, value);
    }

    /**
     * Each server element appends one RMIServerInfo, so repeated elements accumulate, while a
     * later cluster or access-mask element overwrites the earlier one's settings. Unknown elements
     * fall through to the parent.
     */
    public void parseDeploymentMainNode(Node node) throws InstantiationException {
        String name = node.getNodeName();

        if (name.equals("server")) {
            addNode(new RMIServerInfo(node));
        } else if (name.equals("cluster")) {
            parseClusteringNode(node);
        } else if (name.equals("access-mask")) {
            // Any failure building the access mask is rethrown as InstantiationException carrying
            // only the message, so the original stack trace is lost.
            try {
                accessRegionSet = AccessRegionSet.getSet(node);
            } catch (Exception e) {
                throw new InstantiationException("Error initializing AccessRegionSet: " + e.getMessage());
            }
        } else {
            super.parseDeploymentMainNode(node);
        }
    }

    /**
     * A cluster element turns clustering on even if its attributes are then rejected; username and
     * password are mandatory, while host and port fall back to defaults.
     */
    protected void parseClusteringNode(Node node) throws InstantiationException {
        clustered = true;
        final String clusterhost = XMLUtils.getNodeAttribute(node, "host");
        final String clusterport = XMLUtils.getNodeAttribute(node, "port");
        final String clusterid = XMLUtils.getNodeAttribute(node, "id");
        // The id attribute is stored only in the static islandId, not in clusteringID.
        islandId = clusterid;

        clusterUsername = XMLUtils.getNodeAttribute(node, "username");
        clusterPassword = XMLUtils.getNodeAttribute(node, "password");

        if ( clusterUsername == null ) {
            throw new InstantiationException("<cluster> tag is missing the username attribute");
        }
        if ( clusterPassword == null ) {
            throw new InstantiationException("<cluster> tag is missing the password attribute");
        }

        // A non-numeric port is ignored and leaves the field as it was, 0 on a fresh or reset
        // object, so the default below applies. Example: port="abc" on a fresh object ends as
        // 9127.
        if (clusterport != null) {
            try {
                clusteringPort = Integer.parseInt(clusterport);
            } catch (NumberFormatException e) {
            }
        }
        // An unresolvable host is likewise ignored, leaving the address null so the multicast
        // default below is used.
        if (clusterhost != null) {
            try {
                clusteringAddress = InetAddress.getByName(clusterhost);
            } catch (UnknownHostException e) {
            }
        }

        // The cluster ID comes from the running server's node id, whatever the id attribute said.
        clusteringID = OC4JServer.getNodeId();

        // An explicit port="0" is treated the same as a missing one.
        if (clusteringPort == 0) {
            clusteringPort = 9127;
        }
        // If even the default group cannot be resolved, the address stays null.
        if (clusteringAddress == null) {
            try {
                clusteringAddress =
                        InetAddress.getByName(DEFAULT_RMI_MULTICAST_GROUP);
            } catch (UnknownHostException e) {
            }
        }

        if ( OC4JServer.ejbClusterDebug ) {
            System.out.println("cluster id = " + getClusterID());
            System.out.println("cluster port = " + getClusterPort());
            System.out.println("cluster host = " + clusterhost);
            System.out.println("cluster islandId = " + islandId);
        }

    }
    /**
     * Lazily creates the list and keeps insertion order; duplicates are accepted.
     */
    public void addNode(RMIServerInfo node) {
        if ( nodes == null ) {
            nodes = new ArrayList();
        }
        nodes.add(node);
    }
    protected int getDefaultPort() {
        return 23791;
    }

    protected String getDTDPath() {
        return "META-INF/rmi-server-9_04.dtd";
    }

    /**
     * Hands out the live internal list when servers exist, so callers' changes affect this config;
     * otherwise the shared immutable empty list.
     */
    public List getNodes() {
        if (nodes == null) {
            return Collections.EMPTY_LIST;
        }
        return nodes;
    }

    public boolean isClustered() {
        return clustered;
    }

    public int getClusterPort() {
        return clusteringPort;
    }

    public long getClusterID() {
        return clusteringID;
    }

    public InetAddress getClusterAddress() {
        return clusteringAddress;
    }

    public AccessRegionSet getAccessRegionSet() {
        return accessRegionSet;
    }

    public String getClusterUsername() {
        return clusterUsername;
    }

    /**
     * The password is kept in its configured form and decoded on each call; writeXML writes the
     * stored form, not the decoded one.
     */
    public String getClusterPassword() {
        return SecuritySensitive.global().decode(clusterPassword,null);
    }


    public void writeConfig(PrintWriter out)
            throws IOException {
        out.println("<?xml version=\"1.0\"?>");
        out.println("<!DOCTYPE rmi-server PUBLIC \"-//Example//DTD OC4J "
                +" RMI-Server 9.04//EN\" \"http://xmlns.example/ias/dtds/rmi-server-9_04.dtd\">");
        out.println();
        writeXML(out, "");
    }

    public void writeXML(PrintWriter out, String indention)
            throws IOException {

        out.print(indention + "<rmi-server");
        out.print(" host=\"" + XMLUtils.encode(getAddress().getHostName())+"\"");
        // The port attribute is omitted when it equals getDefaultPort, so a default port
        // round-trips as absent.
        if ( getPort() != getDefaultPort() ) {
            out.print(" port=\"" + getPort()+"\"");
        }

        if(serializeCalls) {
            out.print(" serialize-connection-calls=\"" + serializeCalls+"\"");
        }

        if ( getTaskManagerInterval() > 0 ) {
            out.println(" taskmanager-interval=\"" + getTaskManagerInterval()+"\"");
        }
        out.println(">");

        if ( nodes != null ) {
            XMLUtils.writeAll(nodes,out,indention + "\t");
        }

        if ( accessRegionSet != null ) {
            accessRegionSet.writeXML(out,indention+"\t");
        }

        // Written only after a cluster element was parsed; host is the resolved address's host
        // name rather than the original text, and the id attribute is not written back.
        if ( clustered ) {
            out.print(indention + "\t<cluster host=\"" + XMLUtils.encode(clusteringAddress.getHostName()) + "\"" +
                    " port=\"" + clusteringPort + "\"");
            if( clusterUsername != null ) {
                out.print(" username=\"" + XMLUtils.encode(clusterUsername) + "\"");
            }
            if ( clusterPassword != null ) {
                out.print(" password=\"" + XMLUtils.encode(clusterPassword) + "\"");
            }
            out.println(" />");
        }
        out.println(indention + "</rmi-server>");
    }

    public boolean getSerializeCalls() {
        return serializeCalls;
    }

    /**
     * The inherited parse runs first so the property wins over the file. An unparsable value is
     * replaced in the property by the parsed port. Example: port.rmi="x" with 23791 parsed keeps
     * 23791 and sets the property to "23791".
     */
    public void init(URL configXMLURL) throws InstantiationException, IOException {
        super.init(configXMLURL);
        String rmiPort = System.getProperty("port.rmi");
        if(rmiPort != null)
            try {
                port = Integer.parseInt(rmiPort);
            } catch(NumberFormatException e) {
                System.setProperty("port.rmi", Integer.toString(port));
            }
    }

    /**
     * Multicast group used when the cluster element gives no host or an unresolvable one.
     */
    public static final String DEFAULT_RMI_MULTICAST_GROUP = "230.230.0.1";
    public static String islandId = null;
}
