/*
 * A bean's security identity: it runs as the named identity, or, when none is named, under the
 * identity of its caller.
 */
package com.dorbevel.server.deployment;

public class SecurityIdentity {
    private final String runAs;

    /**
     * @param runAs the identity to run as, or null to use the caller's identity
     */
    public SecurityIdentity(String runAs) {
        this.runAs = runAs;
    }

    public String getRunAs() {
        return runAs;
    }
}
