/*
 * Stand-in for a JOnAS application server, a host program that is not rebuilt here. Started on a
 * JOnAS base directory, it reads conf/carol.properties and conf/jonas.properties as a server
 * would, publishes a JMX connector in an RMI registry on the port of the carol URL, registers a
 * J2EEServer MBean with the attributes jonasBase and jonasRoot, and, when jonas.services lists
 * discovery, answers each discovery event of its JGroups group with its connector URL. It runs
 * until stopped.
 *
 * java -cp "target/application-discovery-1.0.0.jar:target/lib/*" [-Djonas.name=<name>]
 *      [-Djonas.root=<directory>] org.ow2.jonas.server.StandInServer <JOnAS base>
 */
package org.ow2.jonas.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;

import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.stack.IpAddress;
import org.ow2.jonas.discovery.base.comm.DiscEvent;
import org.ow2.jonas.discovery.jgroups.utils.JGroupsDiscoveryUtils;

public class StandInServer {
	/**
	 * The attributes of the J2EEServer MBean, named jonasBase and jonasRoot.
	 */
	public interface J2EEServer {
		String getjonasBase();

		String getjonasRoot();
	}

	public static void main(String[] args) throws Exception {
		final File base = new File(args[0]).getAbsoluteFile();
		final String root = System.getProperty("jonas.root", base.getPath());
		File conf = new File(base, "conf");
		Properties carol = load(new File(conf, "carol.properties"));
		Properties jonas = load(new File(conf, "jonas.properties"));
		final String name = System.getProperty("jonas.name", jonas.getProperty("jonas.name"));
		final String domain = jonas.getProperty("domain.name", "jonas");

		String protocol = carol.getProperty("carol.protocols");
		URI carolUrl = new URI(carol.getProperty("carol." + protocol + ".url"));
		LocateRegistry.createRegistry(carolUrl.getPort());
		final String url = "service:jmx:" + carolUrl.getScheme() + "://" + carolUrl.getHost() + "/jndi/"
				+ carolUrl + "/" + protocol + "connector_" + name;
		ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(new J2EEServer() {
			public String getjonasBase() {
				return base.getPath();
			}

			public String getjonasRoot() {
				return root;
			}
		}, J2EEServer.class), new ObjectName(domain + ":j2eeType=J2EEServer,name=" + name));
		JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), null,
				ManagementFactory.getPlatformMBeanServer()).start();

		if (jonas.getProperty("jonas.services", "").contains("discovery")) {
			final JChannel channel = new JChannel(new File(conf, jonas.getProperty("jonas.service.discovery.jgroups.conf")));
			channel.setReceiver(new ReceiverAdapter() {
				public void receive(Message msg) {
					try {
						if (JGroupsDiscoveryUtils.bytesToObject(msg.getBuffer()) instanceof DiscEvent) {
							IpAddress local = (IpAddress) channel.getLocalAddress();
							DiscEvent reply = new DiscEvent(local.getIpAddress().getHostAddress(), local.getPort(),
									name, domain, name, new String[] {url}, false);
							reply.setState("running");
							channel.send(new Message(msg.getSrc(), null, JGroupsDiscoveryUtils.objectToBytes(reply)));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			channel.connect(jonas.getProperty("jonas.service.discovery.group.name"));
		}
		System.out.println("Server " + name + " of " + base + " running at " + url);
		Thread.currentThread().join();
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}
}
