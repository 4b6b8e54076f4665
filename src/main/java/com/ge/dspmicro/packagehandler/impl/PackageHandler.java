/*
 * Exposes a configurable package handler as an OSGi service, created once per factory
 * configuration. Activation and each configuration change share one path that binds the
 * configuration to this bundle, reads the handler name, and resolves the installations directory.
 * If the client is enrolled and the option is set, that path also writes the client certificate as
 * PEM into that directory. The two service references must be bound before activation, because the
 * configuration path calls both. Incoming packages are only logged.
 */
package com.ge.dspmicro.packagehandler.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageHandler;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.EdgePackage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DSP implementation of the package handler service.
 */
@Component(name=PackageHandler.SERVICE_PID, designateFactory=PackageHandler.Configuration.class, configurationPolicy=ConfigurationPolicy.require, provide={IPackageHandler.class})
public class PackageHandler implements IPackageHandler {

    /** Static definitions of service PID and service configuration properties */
    public static final String SERVICE_PID = "com.ge.dspmicro.packagehandler";
    // Property keys used both as metatype attribute IDs and as the names read from the component
    // properties.
    public static final String HANDLER_NAME = "com.ge.dspmicro.packagehandler.handler.name";
    public static final String INSTALLATIONS_PATH = "com.ge.dspmicro.packagehandler.installations.path";
    public static final String COPY_CERTIFICATE = "com.ge.dspmicro.packagehandler.copy.certificate";

    /**
     * Data root folder
     */
    public static final String DATA_ROOT_FOLDER = (System.getProperty("predix.data.dir") == null) ?
            System.getProperty("user.dir") : System.getProperty("predix.data.dir");

    /** Logger instance */
    static Logger _logger = LoggerFactory.getLogger(PackageHandler.class);

    // Written directly inside the resolved installations directory, replacing any file already
    // there.
    private static final String CERT_FILE_NAME = "client.crt";

    /**
     * Configuration definitions
     */
    @Meta.OCD(name = "%component.name", localization="OSGI-INF/l10n/bundle")
    interface Configuration {
        @Meta.AD(name="%handlerName.name",description="%handlerName.description",id=HANDLER_NAME, required=true)
        public String handlerName();

        /**
         * May be absolute or relative; a relative value is resolved under DATA_ROOT_FOLDER in
         * modified.
         */
        @Meta.AD(name="%installationsPath.name",description="%installationsPath.description",id=INSTALLATIONS_PATH, required=true)
        public String installationsPath();

        /**
         * When absent, this defaults to false, so no certificate is copied.
         */
        @Meta.AD(name="%copyCertificate.name",description="%copyCertificate.description",id=COPY_CERTIFICATE, required=false, deflt = "false")
        public boolean copyCertificate();
    }

    /**
     * Block for storing references to the service configuration
     */
    private IClientIdentity clientIdentity;

    private ISecurityUtils securityUtils;

    // Rebuilt from the component properties on every modified call; getHandlerName and the log
    // messages read from it.
    private Configuration handlerConfigs;

    // Always absolute after modified runs, so callers of getInstallPath get a full path.
    private Path installationsPath;

    /** Component constructor */
    public PackageHandler() {
    }

    /**
     * Called by SCR to activate the component
     * @param ctx
     */
    @Activate
    public void activate(ComponentContext ctx)
    {
        // Activation reuses modified so that the first configuration and later changes go through
        // the same steps.
        modified(ctx);

        if(_logger.isDebugEnabled())
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
    }

    /**
     * Called by OSGi-DS whenever there is config change for the pid
     * @param ctx
     */
    @Modified
    public void modified(ComponentContext ctx) {
        String servicePid = (String) ctx.getProperties().get("service.pid");
        // Binds the configuration PID to this bundle's location, so the securityUtils reference
        // must already be set.
        securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation());

        handlerConfigs = MetaConfigurable.createConfigurable(Configuration.class, ctx.getProperties(), true);

        // Set installation path
        installationsPath = new File(handlerConfigs.installationsPath()).toPath();
        if(!installationsPath.isAbsolute()) {
            // For example, installationsPath "installations" with predix.data.dir set to
            // "/opt/data" resolves to "/opt/data/installations"; without that property, the
            // process working directory is used.
            installationsPath = new File(DATA_ROOT_FOLDER + File.separator + handlerConfigs.installationsPath()).toPath();
        }

        // Copy public client certificate
        if (clientIdentity.isEnrolled() && handlerConfigs.copyCertificate()) {
            // Runs on every configuration change, so the certificate file is rewritten each time
            // the conditions hold.
            writePublicCert();
        }
    }

    /**
     * Called by OSGi-DS whenever the component has to be stopped.
     * @param ctx
     */
    @Deactivate
    public void deactivate(ComponentContext ctx)
    {
        if(_logger.isDebugEnabled())
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
    }

    @Override
    public String getHandlerName() {
        // Reflects the most recent configuration, because handlerConfigs is replaced on each
        // modified call.
        return handlerConfigs.handlerName();
    }

    @Override
    public Path getInstallPath() {
        return installationsPath;
    }

    @Override
    public void packageAvailable(Path packageName, EdgePackage pkg, TaskType type) {
        // Packages are only logged at debug level; nothing is installed or copied here.
        if(_logger.isDebugEnabled())
            _logger.debug("New package of type " + type
                    + " with name " + packageName.getFileName()
                    + " received for handler "
                    + handlerConfigs.handlerName());
    }

    private void writePublicCert() {
        if(!Files.exists(installationsPath)) {
            // Creates any missing parent directories so the FileWriter below can open the
            // certificate file.
            installationsPath.toFile().mkdirs();
        }
        File certFile = new File(installationsPath + File.separator + CERT_FILE_NAME);
        X509Certificate cert = securityUtils.getCertificate();
        if (cert != null) {
            // Try-with-resources closes the PEM writer before the file writer, which flushes the
            // encoded certificate to disk.
            try (FileWriter writer = new FileWriter(certFile);
                    JcaPEMWriter pemWriter = new JcaPEMWriter(writer);) {
                pemWriter.writeObject(cert);
                _logger.info("Certificate {} copied successfully for package handler: {}", CERT_FILE_NAME, handlerConfigs.handlerName());
            } catch (IOException e) {
                // A write failure is logged and swallowed, so activation or a configuration change
                // still completes.
                _logger.error("Error writing the certificate for package handler: " + handlerConfigs.handlerName(), e);
            }
        } else {
            // With no certificate in the keystore, no file is written and any earlier client.crt
            // is left as it is.
            _logger.warn("No certificate found in keystore for package handler: {}", handlerConfigs.handlerName());
        }
    }

    @Reference
    public void setClientIdentity(IClientIdentity clientIdentity) {
        this.clientIdentity = clientIdentity;
    }

    // Clears the reference when the identity service goes away; modified reads it to check
    // enrollment.
    public void unsetClientIdentity(IClientIdentity clientIdentityService) {
        this.clientIdentity = null;
    }

    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = securityUtils;
    }

    // Clears the reference; modified and writePublicCert both need it to be set.
    public void unsetSecurityUtils(ISecurityUtils securityUtilsService) {
        this.securityUtils = null;
    }
}
