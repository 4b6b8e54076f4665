// Stand-in for the gateway container, which no registry serves: it runs PackageHandler as the
// container's component runtime does, with stand-in identity and security services.
package host;

import com.ge.dspmicro.packagehandler.impl.PackageHandler;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.EdgePackage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * Runs one PackageHandler: each .cfg file given configures it, any other file arrives as a package.
 */
public class HostStandIn {

    /** Starts the handler, handles the files in order and stops it. */
    public static void main(String[] args) throws IOException {
        PackageHandler handler = new PackageHandler();
        // Enrollment comes from the client.enrolled system property, and the certificate comes
        // from the file named by client.certificate, which gives null when that property is unset,
        // rather than from the container's real identity and security services.
        handler.setClientIdentity(() -> Boolean.getBoolean("client.enrolled"));
        handler.setSecurityUtils(new ISecurityUtils() {
            @Override
            public void bindConfigurationToBundle(String pid, String location) {
                System.out.println("Configuration " + pid + " bound to " + location);
            }

            @Override
            public X509Certificate getCertificate() {
                String file = System.getProperty("client.certificate");
                if (file == null) {
                    return null;
                }
                try (InputStream in = Files.newInputStream(Paths.get(file))) {
                    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                } catch (IOException | GeneralSecurityException e) {
                    throw new IllegalStateException("Cannot read certificate " + file, e);
                }
            }
        });

        Properties properties = new Properties();
        String location = PackageHandler.class.getProtectionDomain().getCodeSource().getLocation().toString();
        Bundle bundle = proxy(Bundle.class, "getSymbolicName", "com.ge.dspmicro.packagehandler", "getLocation", location);
        BundleContext bundleContext = proxy(BundleContext.class, "getBundle", bundle);
        ComponentContext ctx = proxy(ComponentContext.class, "getBundleContext", bundleContext, "getProperties", properties);

        for (String arg : args) {
            Path file = Paths.get(arg);
            String name = file.getFileName().toString();
            if (name.endsWith(".cfg")) {
                properties.clear();
                try (InputStream in = Files.newInputStream(file)) {
                    properties.load(in);
                }
                properties.put("service.pid", PackageHandler.SERVICE_PID + "." + name.substring(0, name.length() - 4));
                if (handler.getInstallPath() == null) {
                    handler.activate(ctx);
                } else {
                    handler.modified(ctx);
                }
            } else {
                handler.packageAvailable(file, new EdgePackage(), TaskType.INSTALL);
            }
            System.out.println("Handler " + handler.getHandlerName() + " installs into " + handler.getInstallPath());
        }
        handler.deactivate(ctx);
    }

    /** Makes an object of the interface whose methods, named in pairs, answer the value beside, others null. */
    private static <T> T proxy(Class<T> type, Object... answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (object, method, arguments) -> {
            for (int i = 0; i < answers.length; i += 2) {
                if (answers[i].equals(method.getName())) {
                    return answers[i + 1];
                }
            }
            return null;
        }));
    }
}
