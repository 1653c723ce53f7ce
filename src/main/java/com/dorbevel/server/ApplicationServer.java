/*
 * Settings of the whole application server.
 */
package com.dorbevel.server;

public class ApplicationServer {
    /**
     * Turned on by the system property application.server.debug=true.
     */
    public static boolean DEBUG = Boolean.getBoolean("application.server.debug");
}
