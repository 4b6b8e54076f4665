// Stand-in for the container's API, which no registry serves.
package com.ge.predixmachine.datamodel.packagecomm;

/**
 * A package sent to the device.
 */
public class EdgePackage {
}
