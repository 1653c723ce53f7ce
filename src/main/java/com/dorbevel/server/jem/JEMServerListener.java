/*
 * Runs one JEM server object on a thread of the home's pool, under a thread named after args[0].
 */
package com.dorbevel.server.jem;

import com.dorbevel.security.User;
import com.dorbevel.server.ejb.MessageDrivenHome;

public class JEMServerListener implements Runnable {
    private final MessageDrivenHome home;
    private final User user;
    private final JEMServerInterface server;
    private final String[] args;

    public JEMServerListener(MessageDrivenHome home, User user, JEMServerInterface server, String[] args) {
        this.home = home;
        this.user = user;
        this.server = server;
        this.args = args;
    }

    public void run() {
        Thread.currentThread().setName(args[0]);
        try {
            server.launchedConcurrentServer(args, user);
        } catch (Exception e) {
            home.getContainer().getApplication().log("JEM Server listener " + args[0] + " failed: " + e);
        }
    }
}
