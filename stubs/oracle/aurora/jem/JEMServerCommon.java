/*
 * STAND-IN for JEMServerCommon, the outside JEM server class that
 * JEMServerExtension.getOrCreateJEMServerCommon loads by this name; no registry serves the real
 * one. It renders the Config table it is made with, reports in once through the extension the
 * table carries, and serves until destroyed. It is built with the tests, not into the main jar.
 */
package oracle.aurora.jem;

import com.dorbevel.security.User;
import com.dorbevel.server.jem.JEMServerExtension;
import com.dorbevel.server.jem.JEMServerInterface;

import java.util.Hashtable;

public class JEMServerCommon implements JEMServerInterface {
  private final Hashtable config;
  private boolean destroyed;

  public JEMServerCommon(Hashtable config) {
    this.config = config;
  }

  public String getJEMConfigString() {
    return "JEM configuration: application group=" + config.get("JEMappgroupname")
        + ", bus=" + config.get("JEMdfbusname") + ", data source=" + config.get("JEMdsname")
        + ", matching threads=" + config.get("JEMmatthrnum")
        + ", scheduling threads=" + config.get("JEMschedthrnum");
  }

  public void launchedConcurrentServer(String[] args, User user) throws InterruptedException {
    JEMServerExtension extension = (JEMServerExtension) config.get("JEMserverextension");
    extension.log(args[2] + " (" + args[1] + ", server " + args[3] + ") serving on "
        + Thread.currentThread().getName() + " as " + user);
    extension.decrementJEMServerListenerThreadCount();
    synchronized (this) {
      while (!destroyed)
        wait();
    }
  }

  public synchronized void destroy(boolean force) {
    destroyed = true;
    notifyAll();
  }
}
