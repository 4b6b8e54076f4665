/*
 * Drives PackageHandler through activate, modified and packageAvailable as a component runtime
 * would, using Mockito mocks for the client identity, the security utilities and the component
 * context. The handler reads all of its configuration from one shared Hashtable that the mocked
 * context returns. setUp fills that table with a name, a pid and a relative install path, then
 * binds both services before any lifecycle call. Each test changes the table before it activates
 * or modifies the handler, then checks the install path, the handler name, the bound
 * configuration, any copied certificate file or the captured log output.
 */
package com.ge.dspmicro.packagehandler.impl;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.EdgePackage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.component.ComponentContext;

/**
 * Calls PackageHandler as the component runtime does, with mocked services.
 */
public class PackageHandlerTest {

    static {
        // Set in a static block so the level is already in place when slf4j's simple logger first
        // starts; the last test looks for the handler's log line on System.err.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");
    }

    /**
     * Each test gets a fresh, empty folder that is deleted afterwards, so counting its entries
     * shows exactly what the handler wrote.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final IClientIdentity clientIdentity = mock(IClientIdentity.class);
    private final ISecurityUtils securityUtils = mock(ISecurityUtils.class);
    /**
     * Deep stubs let setUp stub the chained getBundleContext().getBundle().getLocation() call in
     * one step.
     */
    private final ComponentContext ctx = mock(ComponentContext.class, RETURNS_DEEP_STUBS);
    /**
     * Returned by every getProperties call, so entries put after activate are seen by a later
     * modified.
     */
    private final Hashtable<String, Object> properties = new Hashtable<>();
    private final PackageHandler handler = new PackageHandler();

    @Before
    public void setUp() {
        when(ctx.getProperties()).thenReturn(properties);
        when(ctx.getBundleContext().getBundle().getLocation()).thenReturn("file:bundle.jar");
        // This pid and the stubbed bundle location are the pair that the activation test expects
        // to be passed to bindConfigurationToBundle.
        properties.put("service.pid", "com.ge.dspmicro.packagehandler.one");
        properties.put(PackageHandler.HANDLER_NAME, "one");
        properties.put(PackageHandler.INSTALLATIONS_PATH, "pkgs");
        handler.setClientIdentity(clientIdentity);
        handler.setSecurityUtils(securityUtils);
    }

    @Test
    public void activationResolvesRelativePathAndBindsConfiguration() {
        handler.activate(ctx);
        // The relative "pkgs" is resolved under DATA_ROOT_FOLDER.
        assertEquals(Paths.get(PackageHandler.DATA_ROOT_FOLDER, "pkgs"), handler.getInstallPath());
        assertEquals("one", handler.getHandlerName());
        verify(securityUtils).bindConfigurationToBundle("com.ge.dspmicro.packagehandler.one", "file:bundle.jar");
    }

    @Test
    public void enrolledHandlerCopiesCertificateAsPem() throws Exception {
        // Builds a self-signed certificate whose subject and issuer are both CN=c, with serial 1
        // and a validity that starts and ends now, which is enough for a round-trip comparison.
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name name = new X500Name("CN=c");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(), new Date(), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
        // "a/pkgs" does not exist yet, so a passing test shows that activation creates the missing
        // folders before it writes client.crt.
        File folder = new File(tmp.getRoot(), "a/pkgs");
        when(clientIdentity.isEnrolled()).thenReturn(true);
        when(securityUtils.getCertificate()).thenReturn(cert);
        properties.put(PackageHandler.INSTALLATIONS_PATH, folder.getPath());
        properties.put(PackageHandler.COPY_CERTIFICATE, true);
        handler.activate(ctx);
        try (InputStream in = new FileInputStream(new File(folder, "client.crt"))) {
            // Certificate equality compares encoded bytes, so the file must parse back to exactly
            // the same certificate.
            assertEquals(cert, CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
    }

    /** Copying not asked for, not enrolled, or no certificate: no file. */
    @Test
    public void certificateIsNotCopiedOtherwise() {
        properties.put(PackageHandler.INSTALLATIONS_PATH, tmp.getRoot().getPath());
        when(clientIdentity.isEnrolled()).thenReturn(true);
        // The first activation has an enrolled device and a certificate, but setUp never sets
        // COPY_CERTIFICATE.
        when(securityUtils.getCertificate()).thenReturn(mock(X509Certificate.class));
        handler.activate(ctx);
        properties.put(PackageHandler.COPY_CERTIFICATE, true);
        // The second case has copying asked for, but the device is not enrolled.
        when(clientIdentity.isEnrolled()).thenReturn(false);
        handler.modified(ctx);
        when(clientIdentity.isEnrolled()).thenReturn(true);
        // The third case has copying asked for and the device enrolled, but there is no
        // certificate.
        when(securityUtils.getCertificate()).thenReturn(null);
        handler.modified(ctx);
        // None of the three cases may leave any entry in the folder.
        assertEquals(0, tmp.getRoot().list().length);
    }

    /** An absolute path is kept. */
    @Test
    public void modifiedTakesNewConfiguration() {
        handler.activate(ctx);
        properties.put(PackageHandler.HANDLER_NAME, "two");
        properties.put(PackageHandler.INSTALLATIONS_PATH, tmp.getRoot().getPath());
        handler.modified(ctx);
        assertEquals("two", handler.getHandlerName());
        assertEquals(tmp.getRoot().toPath(), handler.getInstallPath());
    }

    @Test(expected = IllegalStateException.class)
    public void activationWithoutInstallationsPathFails() {
        // Without an installations path there is no default, so activation must throw.
        properties.remove(PackageHandler.INSTALLATIONS_PATH);
        handler.activate(ctx);
    }

    @Test
    public void packageArrivalIsLogged() {
        handler.activate(ctx);
        // System.err is swapped to capture the log, and the finally block restores it so that
        // later tests keep the real stream.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            handler.packageAvailable(Paths.get("in", "a.zip"), new EdgePackage(), TaskType.INSTALL);
        } finally {
            System.setErr(err);
        }
        // The message holds the task type, only the file's last name element (not "in/") and the
        // configured handler name.
        assertTrue(out.toString().contains("New package of type INSTALL with name a.zip received for handler one"));
    }
}
