/*
 * Tests XMLRMIServerConfig by writing XML to a temporary file and loading it through init by URL,
 * then checking the loaded settings, the text writeConfig produces and reloads, the defaults
 * restored by reset, the documents init refuses, and the override from the "port.rmi" system
 * property. init reports each refusal as an InstantiationException whose message names the cause.
 */
package com.dorbevel.server.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.server.OC4JServer;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLRMIServerConfigTest {
  /**
   * Fixture that sets every supported element and attribute; the "&amp;" in a password checks that
   * entities are decoded, and the cluster password is in its prefixed stored form.
   */
  static final String FULL = "<?xml version=\"1.0\"?>\n"
      + "<!DOCTYPE rmi-server PUBLIC \"-//Example//DTD OC4J  RMI-Server 9.04//EN\" \"http://xmlns.example/ias/dtds/rmi-server-9_04.dtd\">\n"
      + "<rmi-server host=\"127.0.0.1\" port=\"23800\" taskmanager-interval=\"5000\" serialize-connection-calls=\"TRUE\">"
      + "<server host=\"alpha\" port=\"1\" username=\"u\" password=\"p&amp;q\"/><server host=\"beta\"/>"
      + "<access-mask default=\"deny\"><region host=\"alpha\" mode=\"allow\"/>"
      + "<region ip=\"127.0.0.0\" netmask=\"255.0.0.0\" mode=\"allow\"/></access-mask>"
      + "<cluster host=\"127.0.0.2\" port=\"9200\" id=\"7\" username=\"cl\" password=\"{base64}c2VjcmV0\"/></rmi-server>";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Accepts an existing config so a reset instance can be loaded again; each call writes to a new
   * temporary file.
   */
  XMLRMIServerConfig load(XMLRMIServerConfig config, String xml) throws Exception {
    File file = folder.newFile();
    Writer out = new FileWriter(file);
    out.write(xml);
    out.close();
    config.init(file.toURI().toURL());
    return config;
  }

  XMLRMIServerConfig load(String xml) throws Exception {
    return load(new XMLRMIServerConfig(null), xml);
  }

  void assertRefused(String xml, String message) throws Exception {
    try {
      load(xml);
      fail("accepted: " + xml);
    } catch (InstantiationException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  static String written(XMLRMIServerConfig config) throws Exception {
    StringWriter text = new StringWriter();
    config.writeConfig(new PrintWriter(text));
    return text.toString();
  }

  @Test
  public void loadsEverySetting() throws Exception {
    XMLRMIServerConfig config = load(FULL);
    assertEquals(InetAddress.getByName("127.0.0.1"), config.getAddress());
    assertEquals(23800, config.getPort());
    assertEquals(5000, config.getTaskManagerInterval());
    assertTrue(config.getSerializeCalls());
    assertEquals(2, config.getNodes().size());
    RMIServerInfo alpha = (RMIServerInfo) config.getNodes().get(0);
    assertEquals("alpha 1 u p&q", alpha.getHost() + " " + alpha.getPort() + " " + alpha.getUsername() + " " + alpha.getPassword());
    assertEquals("beta", ((RMIServerInfo) config.getNodes().get(1)).getHost());
    assertTrue(config.isClustered());
    assertEquals(InetAddress.getByName("127.0.0.2"), config.getClusterAddress());
    assertEquals(9200, config.getClusterPort());
    assertEquals("cl", config.getClusterUsername());
    // The cluster id read from the file goes to the static islandId, while getClusterID returns
    // the server's node id.
    assertEquals(OC4JServer.getNodeId(), config.getClusterID());
    assertEquals("7", XMLRMIServerConfig.islandId);
    assertNotNull(config.getAccessRegionSet());
  }

  @Test
  public void writtenConfigLoadsToTheSameSettings() throws Exception {
    String first = written(load(FULL));
    // Regions are written with their ip, netmask and mode and a space before "/>".
    assertTrue(first, first.contains("<region ip=\"127.0.0.0\" netmask=\"255.0.0.0\" mode=\"allow\" />"));
    XMLRMIServerConfig again = load(first);
    // Loading written text and writing it again must give the same text, so the cluster password
    // must be written back in a form that reads back to the same value.
    assertEquals(first, written(again));
    assertEquals(23800, again.getPort());
    assertEquals("secret", again.getClusterPassword());
  }

  @Test
  public void clusterPasswordIsDecodedFromItsStoredFormAndKeptWhenClear() throws Exception {
    assertEquals("secret", load(FULL).getClusterPassword());
    // A password without the stored-form prefix is returned as written.
    assertEquals("plain", load("<rmi-server><cluster username=\"u\" password=\"plain\"/></rmi-server>").getClusterPassword());
  }

  @Test
  public void resetThenLoadHoldsOnlyTheSecondFile() throws Exception {
    XMLRMIServerConfig config = load(FULL);
    config.reset();
    load(config, "<rmi-server><server host=\"gamma\"/></rmi-server>");
    // Only the second file's node is left: reset drops earlier nodes, cluster, access mask and
    // serialize flag.
    assertEquals(1, config.getNodes().size());
    assertEquals("gamma", ((RMIServerInfo) config.getNodes().get(0)).getHost());
    assertFalse(config.isClustered());
    assertFalse(config.getSerializeCalls());
    assertNull(config.getAccessRegionSet());
    // Defaults after reset: port 23791, task manager interval 0 and the any-local address.
    assertEquals(23791, config.getPort());
    assertEquals(0, config.getTaskManagerInterval());
    assertTrue(config.getAddress().isAnyLocalAddress());
  }

  @Test
  public void documentRules() throws Exception {
    // The root element must be rmi-server, a cluster needs both username and password, an unknown
    // child or attribute is refused by name, an ip octet of 300 fails access-region setup, and
    // unclosed XML fails parsing.
    assertRefused("<rmi-config/>", "rmi-server document type expected");
    assertRefused("<rmi-server><cluster password=\"p\"/></rmi-server>", "missing the username");
    assertRefused("<rmi-server><cluster username=\"u\"/></rmi-server>", "missing the password");
    assertRefused("<rmi-server><jms-server/></rmi-server>", "jms-server");
    assertRefused("<rmi-server timeout=\"1\"/>", "timeout");
    assertRefused("<rmi-server><access-mask><region ip=\"127.0.0.300\" netmask=\"255.0.0.0\" mode=\"allow\"/>"
                  + "</access-mask></rmi-server>", "Error initializing AccessRegionSet");
    assertRefused("<rmi-server>", "Error parsing");
  }

  @Test
  public void clusterDefaults() throws Exception {
    // A non-numeric cluster port falls back to 9127, and a missing cluster host falls back to the
    // default multicast group.
    XMLRMIServerConfig config = load("<rmi-server><cluster username=\"u\" password=\"p\" port=\"abc\"/></rmi-server>");
    assertEquals(9127, config.getClusterPort());
    assertEquals(InetAddress.getByName(XMLRMIServerConfig.DEFAULT_RMI_MULTICAST_GROUP), config.getClusterAddress());
  }

  @Test
  public void portPropertyOverridesTheFile() throws Exception {
    try {
      System.setProperty("port.rmi", "24000");
      // A numeric "port.rmi" property wins over the file's port.
      assertEquals(24000, load(FULL).getPort());
      System.setProperty("port.rmi", "x");
      assertEquals(23800, load(FULL).getPort());
      // An invalid property value is ignored in favour of the file's port, and loading writes that
      // effective port back into the property.
      assertEquals("23800", System.getProperty("port.rmi"));
    } finally {
      System.clearProperty("port.rmi");
    }
  }
}
