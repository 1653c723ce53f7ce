/*
 * The server-wide settings document, parent of the other server documents. Nothing here reads
 * that document, so it adds nothing to XMLServerConfig.
 */
package com.dorbevel.server;

public abstract class XMLApplicationServerConfig extends XMLServerConfig {

    public XMLApplicationServerConfig(XMLApplicationServerConfig parent, XMLServerConfig parentUserManager) {
        super(parent, parentUserManager);
    }
}
