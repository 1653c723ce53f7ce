/*
 * The EJB container of one application.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.Application;

public class EJBContainer {
    private final Application application;

    /**
     * Holds the application whose log JEMServerListener writes failures to, reached through the
     * home's container.
     */
    public EJBContainer(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }
}
