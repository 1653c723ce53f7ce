/*
 * A JEM server object as JEMServerExtension and JEMServerListener use it.
 */
package com.dorbevel.server.jem;

import com.dorbevel.security.User;

public interface JEMServerInterface {
    String getJEMConfigString();

    /**
     * Serves until destroyed. args holds the thread name, the command line ("matchtpc" or
     * "schedtpc"), the subject and the server number.
     */
    void launchedConcurrentServer(String[] args, User user) throws Exception;

    void destroy(boolean force);
}
