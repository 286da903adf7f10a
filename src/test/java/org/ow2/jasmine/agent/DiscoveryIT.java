/*
 * Runs Launcher.discover on directory trees built in a temporary folder and checks the type, state
 * and properties of each application found. Servers are started as separate JVM processes,
 * recorded in servers and destroyed after every test. jonasBase writes each JOnAS base, with its
 * own JGroups group and fresh ports, so tests do not see each other's servers.
 */
package org.ow2.jasmine.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.jasmine.agent.common.discovery.Application;
import org.ow2.jasmine.agent.common.discovery.ApplicationState;

/**
 * Runs the start, with the built bundle in the framework, on trees made here.
 */
public class DiscoveryIT {
	/**
	 * Created empty for each test and deleted after it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private List<Process> servers = new ArrayList<Process>();

	@After
	public void stopServers() {
		for (Process server : servers) {
			server.destroy();
		}
	}

	/**
	 * Creates missing parent folders, so a path such as "conf/jonas.properties" can be written
	 * into a new folder.
	 */
	private static File write(File dir, String path, String text) throws IOException {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/**
	 * Binding port 0 lets the system choose a port, which is released again when the socket closes
	 * on return.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Matches on the absolute path, the form in which the tests expect root locations; no match
	 * fails the test.
	 */
	private static Application find(List<Application> applications, File root) {
		for (Application application : applications) {
			if (application.getRootLocation().equals(root.getAbsolutePath())) {
				return application;
			}
		}
		throw new AssertionError("Not discovered: " + root);
	}

	/**
	 * The group is named after the folder, and the same port is both the TCP bind port and the
	 * only initial host, so every base forms its own loopback group.
	 */
	private File jonasBase(String dir, String services) throws IOException {
		File base = folder.newFolder(dir);
		int groupPort = freePort();
		write(base, "conf/jonas.properties", "jonas.name=jonas\njonas.services=" + services
				+ "\njonas.service.discovery.group.name=" + dir + "\njonas.service.discovery.jgroups.conf=jgroups.xml"
				+ "\njonas.service.discovery.reconnection.timeout=5000\ndomain.name=jonas\n");
		// The server program creates its RMI registry on this URL's port, a second free port.
		write(base, "conf/carol.properties", "carol.protocols=jrmp\ncarol.jrmp.url=rmi://localhost:" + freePort() + "\n");
		write(base, "conf/jgroups.xml", "<config><TCP bind_addr=\"127.0.0.1\" start_port=\"" + groupPort + "\"/>"
				+ "<TCPPING timeout=\"2000\" initial_hosts=\"127.0.0.1[" + groupPort + "]\" port_range=\"5\" num_initial_members=\"2\"/>"
				+ "<MERGE2/><FD_SOCK/><VERIFY_SUSPECT/><pbcast.NAKACK gc_lag=\"0\" retransmit_timeout=\"300,600\"/>"
				+ "<UNICAST timeout=\"300,600\"/><pbcast.STABLE/><pbcast.GMS join_timeout=\"3000\" print_local_addr=\"false\"/></config>");
		return base;
	}

	/**
	 * Starts the JOnAS server stand-in on the base and waits until it runs.
	 */
	private void startServer(File base, String... systemProperties) throws Exception {
		// The server runs from the same jar as Launcher plus every jar in the "lib" folder beside
		// it.
		File jar = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				jar + File.pathSeparator + new File(jar.getParentFile(), "lib") + "/*"));
		command.addAll(Arrays.asList(systemProperties));
		command.addAll(Arrays.asList("org.ow2.jonas.server.StandInServer", base.getPath()));
		Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
		servers.add(server);
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		// The server prints "running at" only after publishing its connector and joining its
		// group; end of output leaves line null and fails the assert.
		while ((line = out.readLine()) != null && !line.contains("running at")) {
		}
		assertTrue("The server stand-in did not start", line != null);
	}

	/**
	 * The server builds its connector URL as protocol plus "connector_" plus name, so a server
	 * named "jonas" on jrmp ends with "/jrmpconnector_jonas".
	 */
	private static void assertRunning(Application jonas, File base, String connectorName, String root) {
		assertEquals(ApplicationState.RUNNING, jonas.stateAsApplicationState());
		assertTrue(jonas.getProperty("JMX Connector"), jonas.getProperty("JMX Connector").endsWith("/jrmpconnector_" + connectorName));
		assertEquals(base.getAbsolutePath(), jonas.getProperty("Confirmed JONAS_BASE"));
		assertEquals(root, jonas.getProperty("Confirmed JONAS_ROOT"));
	}

	@Test
	public void jonasInstallationsAreTypedAndStoppedWithoutServer() throws Exception {
		// The test expects versions.properties with lib/bootstrap to mean JONAS_ROOT, an added
		// work folder JONAS_ROOT_AND_BASE, versions.properties alone MICRO_JONAS, and conf alone
		// JONAS_BASE with no version; with no server running all are STOPPED.
		File root = jonasBase("root", "jtm");
		write(root, "versions.properties", "org.ow2.jonas=5.2.1\n");
		new File(root, "lib/bootstrap").mkdirs();
		File started = jonasBase("started", "jtm");
		write(started, "versions.properties", "org.ow2.jonas=5.2.2\n");
		new File(started, "lib/bootstrap").mkdirs();
		new File(started, "work").mkdirs();
		File micro = jonasBase("micro", "jtm");
		write(micro, "versions.properties", "org.ow2.jonas=5.3.0\n");
		File base = jonasBase("base", "jtm");

		// Discovery walks the whole temporary folder, and exactly four results mean no nested
		// folder such as conf matched.
		List<Application> applications = Launcher.discover(folder.getRoot().getPath());

		assertEquals(4, applications.size());
		String[][] expected = { { "JONAS_ROOT", "5.2.1" }, { "JONAS_ROOT_AND_BASE", "5.2.2" },
				{ "MICRO_JONAS", "5.3.0" }, { "JONAS_BASE", null } };
		File[] dirs = { root, started, micro, base };
		for (int i = 0; i < dirs.length; i++) {
			Application jonas = find(applications, dirs[i]);
			assertEquals("JOnAS", jonas.getApplicationType());
			assertEquals(expected[i][0], jonas.getProperty("Installation Type"));
			assertEquals(expected[i][1], jonas.getProperty("Version"));
			assertEquals(ApplicationState.STOPPED, jonas.stateAsApplicationState());
		}
	}

	@Test
	public void jonasServerIsFoundThroughItsCarolUrl() throws Exception {
		File base = jonasBase("carol", "jtm");
		File root = folder.newFolder("jonasroot");
		// The server keeps the name "jonas" from jonas.properties, so its connector is at the
		// address the carol URL and that name imply.
		startServer(base, "-Djonas.root=" + root);
		assertRunning(find(Launcher.discover(base.getPath()), base), base, "jonas", root.getPath());
	}

	@Test
	public void jonasConnectorWithoutServerMBeanLeavesTheBaseStoppedAndNoConnectionOpen() throws Exception {
		File base = jonasBase("nombean", "jtm");
		int port = freePort();
		write(base, "conf/carol.properties", "carol.protocols=jrmp\ncarol.jrmp.url=rmi://localhost:" + port + "\n");
		Registry registry = LocateRegistry.createRegistry(port);
		// A connector at the expected address on an empty MBean server, with no J2EEServer MBean
		// behind it.
		JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(
				"service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jrmpconnector_jonas"), null, MBeanServerFactory.newMBeanServer());
		connector.start();
		try {
			assertEquals(ApplicationState.STOPPED, find(Launcher.discover(base.getPath()), base).stateAsApplicationState());
			// Zero open connections after discover means the discovery closed the connection it
			// opened.
			assertEquals(0, connector.getConnectionIds().length);
		} finally {
			connector.stop();
			// Unexporting the registry frees its port for later tests.
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}

	@Test
	public void jonasServerUnderAnotherNameIsFoundInTheProcessList() throws Exception {
		File base = jonasBase("ps", "jtm");
		// The name "other" differs from jonas.name in jonas.properties, so the connector cannot be
		// guessed from the files; the server's root defaults to its base.
		startServer(base, "-Djonas.base=" + base, "-Djonas.name=other");
		assertRunning(find(Launcher.discover(base.getPath()), base), base, "other", base.getPath());
	}

	@Test
	public void jonasServerIsFoundThroughTheDiscoveryService() throws Exception {
		// Listing discovery in jonas.services makes the server join its group and answer discovery
		// events with its connector URL.
		File base = jonasBase("group", "jtm,discovery");
		startServer(base, "-Djonas.name=third");
		assertRunning(find(Launcher.discover(base.getPath()), base), base, "third", base.getPath());
	}

	@Test
	public void postgreSQLConfigurationIsReadAndItsPortProbed() throws Exception {
		// The socket stays open during discover, so probing its port succeeds and the state is
		// expected to be MAYBE_RUNNING.
		try (ServerSocket listening = new ServerSocket(0)) {
			File data = folder.newFolder("pgdata");
			write(data, "data/postgresql.conf", "listen_addresses = 'localhost'\t\t# comment\nport = "
					+ listening.getLocalPort() + "\t\t\t\t# (change requires restart)\nmax_connections = 100\t# comment\n");
			File main = folder.newFolder("pgmain");
			// The test expects "port=5432" without spaces and a commented listen_addresses to give
			// no port and no addresses, leaving the state UNKNOWN.
			write(main, "main/postgresql.conf", "#listen_addresses = '*'\nport=5432\nmax_connections = 20\n");
			// Any user reads a directory with no rights, but nobody reads a link to nowhere.
			File unreadable = folder.newFolder("pgunreadable");
			write(unreadable, "main/postgresql.conf", "port = 5432\n");
			Files.createSymbolicLink(new File(unreadable, "data").toPath(), new File(unreadable, "nowhere").toPath());

			List<Application> applications = Launcher.discover(folder.getRoot().getPath());

			Application running = find(applications, data);
			assertEquals("PostgreSQL", running.getApplicationType());
			assertEquals(ApplicationState.MAYBE_RUNNING, running.stateAsApplicationState());
			assertEquals("'localhost'", running.getProperty("Listening addresses"));
			assertEquals(String.valueOf(listening.getLocalPort()), running.getProperty("Listening port"));
			assertEquals("100", running.getProperty("Maximum Connections"));
			Application unknown = find(applications, main);
			assertEquals(ApplicationState.UNKNOWN, unknown.stateAsApplicationState());
			assertNull(unknown.getProperty("Listening addresses"));
			assertNull(unknown.getProperty("Listening port"));
			assertEquals("20", unknown.getProperty("Maximum Connections"));
			Application noValues = find(applications, unreadable);
			// The three property names are still listed when the configuration gives no values.
			assertEquals(3, noValues.getApplicationProperties().size());
			assertNull(noValues.getProperty("Listening port"));
		}
	}
}
