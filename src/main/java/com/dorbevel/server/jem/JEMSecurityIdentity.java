/*
 * The security identity of one JEM bean: who pushes to it, and which user its work runs as for
 * each of them.
 */
package com.dorbevel.server.jem;

import com.dorbevel.security.User;
import com.dorbevel.server.deployment.SecurityIdentity;
import com.dorbevel.server.ejb.MessageDrivenHome;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JEMSecurityIdentity {
    private final String ejbUseName;
    private final SecurityIdentity securityIdentity;
    private final Map pushedByIdentities;
    private final Map runAsUsers = new HashMap(); // User by caller name

    /**
     * The home, JAR name, data and flags are accepted as JEMServerExtension hands them; nothing
     * here reads them.
     */
    public JEMSecurityIdentity(MessageDrivenHome home, String ejbJARName, String ejbUseName, Object data,
                               int flags, SecurityIdentity securityIdentity, Map pushedByIdentities) {
        this.ejbUseName = ejbUseName;
        this.securityIdentity = securityIdentity;
        this.pushedByIdentities = pushedByIdentities;
    }

    /**
     * For each identity that pushes to the bean, the user its work runs as: the named run-as
     * identity, else the caller's own.
     */
    public void createRunAsUsers(MessageDrivenHome home) {
        String runAs = securityIdentity.getRunAs();
        for (Iterator i = pushedByIdentities.keySet().iterator(); i.hasNext();) {
            String caller = (String) i.next();
            runAsUsers.put(caller, new User(runAs != null ? runAs : caller));
        }
    }

    public String getEJBUseName() {
        return ejbUseName;
    }

    public Map getRunAsUsers() {
        return runAsUsers;
    }
}
