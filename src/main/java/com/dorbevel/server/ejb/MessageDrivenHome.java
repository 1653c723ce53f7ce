/*
 * The home of a message-driven bean: its container, its EJB package, the thread pool its
 * listeners run on and the one JEMApplication that its JEM deployment fills.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.jem.JEMApplication;
import com.dorbevel.util.ThreadPool;

public class MessageDrivenHome {
    private final EJBContainer container;
    private final EJBPackage ejbPackage;
    private final ThreadPool threadPool;
    private final JEMApplication jemApplication = new JEMApplication();

    public MessageDrivenHome(EJBContainer container, EJBPackage ejbPackage, ThreadPool threadPool) {
        this.container = container;
        this.ejbPackage = ejbPackage;
        this.threadPool = threadPool;
    }

    public EJBContainer getContainer() {
        return container;
    }

    public EJBPackage getEJBPackage() {
        return ejbPackage;
    }

    public ThreadPool getThreadPool() {
        return threadPool;
    }

    public JEMApplication getDeployedJEMApplication() {
        return jemApplication;
    }
}
