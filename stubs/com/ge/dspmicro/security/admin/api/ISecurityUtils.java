// Stand-in for the container's API, which no registry serves.
package com.ge.dspmicro.security.admin.api;

import java.security.cert.X509Certificate;

/**
 * The container's security services.
 */
public interface ISecurityUtils {

    /** Binds the configuration of the pid to the bundle at the location. */
    void bindConfigurationToBundle(String pid, String location);

    /** @return the device's client certificate, or null when there is none */
    X509Certificate getCertificate();
}
