// Stand-in for the container's API, which no registry serves.
package com.ge.dspmicro.device.api.clientidentity;

/**
 * The device's client identity.
 */
public interface IClientIdentity {

    /** @return whether the device is enrolled */
    boolean isEnrolled();
}
