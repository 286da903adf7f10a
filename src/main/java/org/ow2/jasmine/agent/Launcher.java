/*
 * Finds applications under given directories by starting an embedded OSGi framework, installing
 * the bundles of the "bundles" folder beside the launcher's jar and then that jar, and calling
 * each registered ApplicationDiscoveryService. The roots reach FileSystemDiscovery as a framework
 * property. The thread's context class loader is switched per service, and both it and the
 * framework are restored or stopped before discover returns or throws.
 */
package org.ow2.jasmine.agent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.ow2.jasmine.agent.common.discovery.Application;
import org.ow2.jasmine.agent.common.discovery.ApplicationDiscoveryService;
import org.ow2.jasmine.agent.common.discovery.ApplicationProperty;
import org.ow2.jasmine.agent.utils.filesystem.discovery.FileSystemDiscovery;

/**
 * The start: an OSGi framework with iPOJO and this bundle, whose discovery services scan the
 * directories named on the command line. Run it from the bundle jar; the iPOJO bundle lies in the
 * folder "bundles" beside that jar.
 */
public class Launcher {
	/**
	 * Version under which the system bundle exports the discovery package; a bundle import whose
	 * range excludes it would not resolve.
	 */
	private static final String BUNDLE_VERSION = "1.0.0";
	/**
	 * The wait for services ends once this many are registered, or after 100 polls.
	 */
	private static final int DISCOVERY_SERVICES = 2;

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("Usage: Launcher <directory>...");
			System.exit(1);
		}
		discover(args);
		// The framework leaves threads behind it.
		System.exit(0);
	}

	/**
	 * Prints and returns the applications that each discovery service finds under the roots.
	 */
	public static List<Application> discover(String... roots) throws Exception {
		// Location Launcher was loaded from; its parent folder holds both "felix-cache" and
		// "bundles".
		File jar = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, new File(jar.getParentFile(), "felix-cache").getPath());
		// Flushing the cache on first init keeps bundles installed by an earlier run from being
		// reused instead of the current jar.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Exporting the package from the launcher's loader lets the bundle and the caller share
		// one Application class, so the returned objects can be read here.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
				Application.class.getPackage().getName() + ";version=" + BUNDLE_VERSION);
		// FileSystemDiscovery splits on the same separator, so roots "/a" and "/b" become "/a:/b"
		// on Unix.
		config.put(FileSystemDiscovery.ROOTS_PROPERTY, String.join(File.pathSeparator, roots));
		// Takes the first FrameworkFactory on the class path; with none, next() throws.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			BundleContext context = framework.getBundleContext();
			List<Bundle> bundles = new ArrayList<Bundle>();
			for (File bundle : new File(jar.getParentFile(), "bundles").listFiles()) {
				bundles.add(context.installBundle(bundle.toURI().toString()));
			}
			// Everything is installed before anything starts, so resolution sees every library
			// when this jar starts.
			bundles.add(context.installBundle(jar.toURI().toString()));
			for (Bundle bundle : bundles) {
				bundle.start();
			}
			Collection<ServiceReference<ApplicationDiscoveryService>> services = null;
			// Services appear asynchronously after start, so this polls every 100 ms for up to
			// about 10 seconds.
			for (int i = 0; i < 100 && (services == null || services.size() < DISCOVERY_SERVICES); i++) {
				Thread.sleep(100);
				services = context.getServiceReferences(ApplicationDiscoveryService.class, null);
			}
			List<Application> applications = new ArrayList<Application>();
			for (ServiceReference<ApplicationDiscoveryService> reference : services) {
				ApplicationDiscoveryService service = context.getService(reference);
				// Libraries of the bundle that load classes by name find them through this loader.
				Thread.currentThread().setContextClassLoader(service.getClass().getClassLoader());
				for (Application application : service.discoverApplications()) {
					System.out.println(application.getApplicationType() + " " + application.getRootLocation()
							+ " " + application.stateAsApplicationState());
					for (ApplicationProperty property : application.getApplicationProperties()) {
						System.out.println("\t" + property.getPropertyName() + ": " + property.getPropertyValue());
					}
					applications.add(application);
				}
			}
			return applications;
		} finally {
			// Restored before stopping, so the caller never keeps a loader of a stopped bundle.
			Thread.currentThread().setContextClassLoader(contextClassLoader);
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
