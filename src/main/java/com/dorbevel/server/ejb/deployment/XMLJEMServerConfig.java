/*
 * The JEM server settings of an EJB package.
 */
package com.dorbevel.server.ejb.deployment;

public class XMLJEMServerConfig {
    private final String databusName;
    private final String dataSourceLocation;
    private final int schedulingThreadCount;

    /**
     * Values are stored as given with no checks: a null name or a schedulingThreadCount of zero or
     * less is kept as is. All three fields are final, so an instance never changes after
     * construction.
     */
    public XMLJEMServerConfig(String databusName, String dataSourceLocation, int schedulingThreadCount) {
        this.databusName = databusName;
        this.dataSourceLocation = dataSourceLocation;
        this.schedulingThreadCount = schedulingThreadCount;
    }

    public String getDatabusName() {
        return databusName;
    }

    public String getDataSourceLocation() {
        return dataSourceLocation;
    }

    public int getSchedulingThreadCount() {
        return schedulingThreadCount;
    }
}
