// Stand-in for the container's API, which no registry serves.
package com.ge.dspmicro.device.api.frameworkpkg;

import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.EdgePackage;

import java.nio.file.Path;

/**
 * A package handler service.
 */
public interface IPackageHandler {

    /** @return the handler's name */
    String getHandlerName();

    /** @return the folder the handler installs into */
    Path getInstallPath();

    /** Tells the handler that a package arrived. */
    void packageAvailable(Path packageName, EdgePackage pkg, TaskType type);
}
