/*
 * Tests JEMServerExtension by building it over a message-driven home whose package holds a server
 * config, a deployment map and an "orders.jar" deployment, then checking the Config table that
 * setConfig fills, the listener servers that launchJEMThreads starts, and how destroy and launch
 * failures behave. setConfig must run before launchJEMThreads; launched servers report on other
 * threads, so the launch test polls captured standard output. System.out and the context class
 * loader are swapped per test and restored, since both are shared by the whole JVM.
 */
package com.dorbevel.server.jem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbevel.security.User;
import com.dorbevel.server.Application;
import com.dorbevel.server.deployment.SecurityIdentity;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.MessageDrivenHome;
import com.dorbevel.server.ejb.deployment.EJBDeployment;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.XMLJEMDeploymentConfig;
import com.dorbevel.server.ejb.deployment.XMLJEMServerConfig;
import com.dorbevel.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JEMServerExtensionTest {
  /**
   * Receives everything the extension and its servers print to System.out while a test runs.
   */
  private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
  /**
   * Log stream of the Application, where the JEM configuration string is expected to be written.
   */
  private final ByteArrayOutputStream applicationLog = new ByteArrayOutputStream();
  private PrintStream originalOut;
  /**
   * Shared by reference with the EJBPackage that extension() builds, so entries put here before
   * extension() is called are what setConfig reads.
   */
  private final Map deployments = new HashMap();
  /**
   * Caller map for deployments: caller name "clerk" maps to a User of that name.
   */
  private final Map callers = Collections.singletonMap("clerk", new User("clerk"));

  @Before
  public void captureStandardOutput() {
    originalOut = System.out;
    // Autoflush is on, so each print reaches the buffer at once and awaitOutput can see it from
    // another thread.
    System.setOut(new PrintStream(stdout, true));
    // Default deployment: run-as identity "runner", callers mapped, so setConfig yields exactly
    // one security identity for it.
    deployments.put("OrderBean", new XMLJEMDeploymentConfig("OrderBean", "jem/Orders", new SecurityIdentity("runner"), callers));
  }

  @After
  public void restoreStandardOutput() {
    System.setOut(originalOut);
  }

  /**
   * Builds a fresh extension for application "orders" on "orders.jar", with busName and count as
   * the server config's bus name and thread count and "jdbc/DS" as its data source; the extension
   * runs as user "jem".
   */
  JEMServerExtension extension(String busName, int count) {
    EJBPackage ejbPackage = new EJBPackage(new XMLJEMServerConfig(busName, "jdbc/DS", count), deployments,
                                           new EJBDeployment(new File("orders.jar")));
    Application application = new Application("orders", new PrintStream(applicationLog, true));
    return new JEMServerExtension(new MessageDrivenHome(new EJBContainer(application), ejbPackage, new ThreadPool()),
                                  new User("jem"));
  }

  void awaitOutput(String text) throws InterruptedException {
    // Polls up to 200 times at 50 ms, about 10 seconds, because servers report from their own
    // threads; the final assert prints all captured output on failure.
    for (int i = 0; i < 200 && !stdout.toString().contains(text); i++)
      Thread.sleep(50);
    assertTrue(stdout.toString(), stdout.toString().contains(text));
  }

  @Test
  public void setConfigFillsTheTable() {
    JEMServerExtension jem = extension("bus", 2);
    jem.setConfig();
    // The extension stores itself in its own Config under this key, which is how a launched server
    // can call back into it.
    assertSame(jem, jem.Config.get("JEMserverextension"));
    List identities = jem.getDeployedJEMApplication().getJEMSecurityIdentities();
    assertEquals(1, identities.size());
    JEMSecurityIdentity identity = (JEMSecurityIdentity) identities.get(0);
    assertEquals("jem/Orders", identity.getEJBUseName());
    assertEquals("runner", ((User) identity.getRunAsUsers().get("clerk")).getName());
    // The integer count 2 is stored as the string "2"; scheduling threads stay at "1" when the
    // scheduling system property is unset.
    assertEquals("bus", jem.Config.get("JEMdfbusname"));
    assertEquals("orders", jem.Config.get("JEMappgroupname"));
    assertEquals("2", jem.Config.get("JEMmatthrnum"));
    assertEquals("1", jem.Config.get("JEMschedthrnum"));
    assertEquals("jdbc/DS", jem.Config.get("JEMdsname"));
  }

  @Test
  public void launchStartsEveryListener() throws Exception {
    JEMServerExtension jem = extension("bus", 2);
    jem.setConfig();
    jem.launchJEMThreads();
    awaitOutput("JEM Server started");
    String out = stdout.toString();
    assertTrue(out, out.contains("JEM Matching  Server 0 (matchtpc, server 0) serving on <orders.jar::orders>ThrMQ-0 as jem"));
    assertTrue(out, out.contains("JEM Matching  Server 1 (matchtpc, server 1) serving on <orders.jar::orders>ThrMQ-1 as jem"));
    assertTrue(out, out.contains("JEM Execution Server 2 (schedtpc, server 2) serving on <orders.jar::orders>ThrSQ-0 as jem"));
    // "JEM Server started" must appear exactly once, only after every listener has reported, not
    // once per server.
    assertEquals(out.indexOf("JEM Server started"), out.lastIndexOf("JEM Server started"));
    String log = applicationLog.toString();
    assertTrue(log, log.contains("application group=orders, bus=bus"));
    assertEquals(log.indexOf("JEM configuration"), log.lastIndexOf("JEM configuration"));
    assertEquals(3, jem.ListServerListeners.size());
    // Releases the three servers, which otherwise block waiting to be destroyed.
    jem.destroy();
  }

  @Test
  public void destroyReachesEveryServerEvenAfterAFailure() {
    JEMServerExtension jem = extension("bus", 1);
    final StringBuffer destroyed = new StringBuffer();
    for (int i = 0; i < 3; i++) {
      final int number = i;
      // Listeners are added straight to the list, bypassing launch, so destroy can be observed on
      // its own.
      jem.ListServerListeners.add(new JEMServerInterface() {
        public String getJEMConfigString() { return ""; }
        public void launchedConcurrentServer(String[] args, User user) {}
        public void destroy(boolean force) {
          destroyed.append(number).append(force);
          if (number == 0) throw new IllegalStateException("stuck");
        }
      });
    }
    jem.destroy();
    // Each listener gets destroy(true) in list order, and the exception from listener 0 does not
    // stop listeners 1 and 2.
    assertEquals("0true1true2true", destroyed.toString());
    assertTrue(stdout.toString().contains("Error in destroying JEM Server: stuck"));
  }

  @Test
  public void setConfigRules() {
    // A deployment without a run-as identity, and one without a caller map, are both skipped,
    // leaving only OrderBean.
    deployments.put("NoIdentity", new XMLJEMDeploymentConfig("NoIdentity", null, null, callers));
    deployments.put("NoCallers", new XMLJEMDeploymentConfig("NoCallers", null, new SecurityIdentity(null), null));
    // An empty bus name leaves its key out of Config, and a negative count -3 is stored as "1".
    JEMServerExtension jem = extension("", -3);
    jem.setConfig();
    assertEquals(1, jem.getDeployedJEMApplication().getJEMSecurityIdentities().size());
    assertFalse(jem.Config.containsKey("JEMdfbusname"));
    assertEquals("1", jem.Config.get("JEMmatthrnum"));

    deployments.clear();
    deployments.put("Caller", new XMLJEMDeploymentConfig("Caller", null, new SecurityIdentity(null), callers));
    // With this property set to "TRUE", scheduling threads take the configured count, so 4 gives
    // "4"; it is cleared in finally so later tests see the default.
    System.setProperty("oracle.aurora.jem.scheduling.threads", "TRUE");
    try {
      jem = extension("bus", 4);
      jem.setConfig();
    } finally {
      System.clearProperty("oracle.aurora.jem.scheduling.threads");
    }
    assertEquals("4", jem.Config.get("JEMschedthrnum"));
    JEMSecurityIdentity identity = (JEMSecurityIdentity) jem.getDeployedJEMApplication().getJEMSecurityIdentities().get(0);
    // With no EJB use name and a run-as identity without a name, the use name falls back to the
    // deployment name and each caller runs as itself.
    assertEquals("Caller", identity.getEJBUseName());
    assertEquals("clerk", ((User) identity.getRunAsUsers().get("clerk")).getName());
  }

  @Test
  public void launchErrorsLaunchNothing() {
    JEMServerExtension jem = extension("bus", 1);
    // Launching before setConfig only prints an error.
    jem.launchJEMThreads();
    assertTrue(stdout.toString().contains("Error is launching JEM Server"));
    jem.setConfig();
    Thread thread = Thread.currentThread();
    ClassLoader loader = thread.getContextClassLoader();
    // A loader with a null parent sees only bootstrap classes, so the server class cannot be
    // found; the original loader is restored because the thread is shared.
    thread.setContextClassLoader(new ClassLoader(null) {});
    try {
      jem.launchJEMThreads();
    } finally {
      thread.setContextClassLoader(loader);
    }
    assertTrue(stdout.toString().contains("Error is launching JEM Server: could not find the class"));
    // Neither failed launch may leave a listener behind.
    assertEquals(0, jem.ListServerListeners.size());
  }

  @Test
  public void isClassTellsWhetherAClassExists() {
    assertTrue(JEMServerExtension.isClass("java.util.Hashtable"));
    assertFalse(JEMServerExtension.isClass("com.dorbevel.NoSuchClass"));
  }
}
