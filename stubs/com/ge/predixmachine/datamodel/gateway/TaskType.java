// Stand-in for the container's API, which no registry serves.
package com.ge.predixmachine.datamodel.gateway;

/**
 * What is to be done with a package.
 */
public enum TaskType {
    /** Install the package. */
    INSTALL
}
