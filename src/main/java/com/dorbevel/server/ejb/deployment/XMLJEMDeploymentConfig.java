/*
 * The JEM deployment of one bean: its name and location, its security identity and the
 * identities that push to it.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.deployment.SecurityIdentity;

import java.util.Map;

public class XMLJEMDeploymentConfig {
    private final String ejbName;
    private final String ejbLocation;
    private final SecurityIdentity securityIdentity;
    private final Map calledBy;

    /**
     * @param calledBy the identities that push to the bean, keyed by name
     */
    public XMLJEMDeploymentConfig(String ejbName, String ejbLocation, SecurityIdentity securityIdentity, Map calledBy) {
        this.ejbName = ejbName;
        this.ejbLocation = ejbLocation;
        this.securityIdentity = securityIdentity;
        this.calledBy = calledBy;
    }

    public String getEJBName() {
        return ejbName;
    }

    public String getEJBLocation() {
        return ejbLocation;
    }

    public SecurityIdentity getSecurityIdentity() {
        return securityIdentity;
    }

    public Map getCalledBy() {
        return calledBy;
    }
}
