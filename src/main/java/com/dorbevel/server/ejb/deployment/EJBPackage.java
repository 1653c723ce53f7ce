/*
 * An EJB package as deployed: its JEM server settings, its JEM deployments and its deployment.
 */
package com.dorbevel.server.ejb.deployment;

import java.util.Map;

public class EJBPackage {
    private final XMLJEMServerConfig jemServerConfig;
    private final Map jemDeployments; // of XMLJEMDeploymentConfig
    private final EJBDeployment deployment;

    /**
     * @param jemDeployments XMLJEMDeploymentConfig values, or null when there are none
     */
    public EJBPackage(XMLJEMServerConfig jemServerConfig, Map jemDeployments, EJBDeployment deployment) {
        this.jemServerConfig = jemServerConfig;
        this.jemDeployments = jemDeployments;
        this.deployment = deployment;
    }

    public XMLJEMServerConfig getXMLJEMServerConfig() {
        return jemServerConfig;
    }

    public Map getJEMDeployments() {
        return jemDeployments;
    }

    public EJBDeployment getDeployment() {
        return deployment;
    }
}
