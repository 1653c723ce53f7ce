/*
 * The rmi-server settings as the server reads them.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.net.AccessRegionSet;

import java.net.InetAddress;
import java.util.List;

public interface RMIServerConfig {
    List getNodes(); // of RMIServerInfo

    boolean isClustered();

    int getClusterPort();

    long getClusterID();

    InetAddress getClusterAddress();

    AccessRegionSet getAccessRegionSet();

    String getClusterUsername();

    String getClusterPassword();

    boolean getSerializeCalls();
}
