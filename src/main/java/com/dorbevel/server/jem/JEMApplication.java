/*
 * The JEM side of a message-driven bean home's deployment: the security identities of its beans.
 */
package com.dorbevel.server.jem;

import java.util.ArrayList;
import java.util.List;

public class JEMApplication {
    private final List jemSecurityIdentities = new ArrayList(); // of JEMSecurityIdentity

    public synchronized void addJEMSecurityIdentity(JEMSecurityIdentity identity) {
        jemSecurityIdentities.add(identity);
    }

    public synchronized List getJEMSecurityIdentities() {
        return new ArrayList(jemSecurityIdentities);
    }
}
