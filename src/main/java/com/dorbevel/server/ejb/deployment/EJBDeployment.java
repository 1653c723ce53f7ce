/*
 * The deployment of an EJB package; its module is the EJB jar.
 */
package com.dorbevel.server.ejb.deployment;

import java.io.File;

public class EJBDeployment {
    private final File module;

    public EJBDeployment(File module) {
        this.module = module;
    }

    public File getModule() {
        return module;
    }
}
