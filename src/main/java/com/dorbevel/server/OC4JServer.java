/*
 * Process-wide facts of the running server.
 */
package com.dorbevel.server;

import java.security.SecureRandom;

public class OC4JServer {
    /**
     * Turned on by the system property ejb.cluster.debug=true.
     */
    public static boolean ejbClusterDebug = Boolean.getBoolean("ejb.cluster.debug");

    private static final long nodeId = new SecureRandom().nextLong() & Long.MAX_VALUE;

    /**
     * This server's node id: drawn once at random, the same for the life of the process.
     */
    public static long getNodeId() {
        return nodeId;
    }
}
