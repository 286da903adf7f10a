/*
 * Finds server installations on the local file system, then decides for each one whether it is
 * running. discoverApplications first runs the static pass. That pass asks the required
 * FileSystemDiscovery service for directories matching the base pattern resource, then classifies
 * each one with three more patterns. The list then goes to the dynamic pass, which tries up to
 * three ways to reach a JMX server whose jonasBase attribute equals the directory: a URL built
 * from conf/carol.properties and jonas.properties, the -Djonas.name found on a ps line, and a
 * JGroups discovery exchange. Each operation goes through a wrapper that calls its Impl body
 * directly unless the iPOJO InstanceManager registered it; in that case onEntry, onExit and
 * onError surround the call.
 */
package org.ow2.jasmine.agent.remote.discovery.application.jonas;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.jgroups.Channel;
import org.jgroups.conf.ConfiguratorFactory;
import org.jgroups.conf.ProtocolStackConfigurator;
import org.jgroups.stack.IpAddress;
import org.ow2.jasmine.agent.common.discovery.Application;
import org.ow2.jasmine.agent.common.discovery.ApplicationDiscoveryService;
import org.ow2.jasmine.agent.common.discovery.ApplicationState;
import org.ow2.jasmine.agent.common.utils.AgentFileFilter;
import org.ow2.jasmine.agent.common.utils.PropertyManager;
import org.ow2.jasmine.agent.common.utils.Utilities;
import org.ow2.jasmine.agent.remote.RemoteService;
import org.ow2.jasmine.agent.utils.filesystem.discovery.FileSystemDiscovery;
import org.ow2.jasmine.agent.utils.pattern.DiscoveryPattern;
import org.ow2.jasmine.agent.utils.pattern.PatternUtility;
import org.ow2.jonas.discovery.base.comm.DiscEvent;
import org.ow2.jonas.discovery.jgroups.utils.IDiscoveryChannel;
import org.ow2.jonas.discovery.jgroups.utils.JGroupsDiscoveryUtils;
import org.ow2.util.cluster.jgroups.ConnectionManager;
import org.ow2.util.cluster.jgroups.IChannel;
import org.ow2.util.cluster.jgroups.JChannelWrapper;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

@Component(name="JASMINe Agent Jonas Discovery", propagation=true)
@Provides
@Instantiate
public class JonasDiscovery extends RemoteService implements  ApplicationDiscoveryService , Pojo {
	/**
	 * Manager handed in through setInstanceManager. It stays null when the public no-argument
	 * constructor is used, and every interception flag then stays false, so each call goes
	 * straight to its Impl body.
	 */
	private InstanceManager __IM;

	/**
	 * Returns the plain field when fsService is not registered with the manager; otherwise returns
	 * what the manager's onGet supplies, which is how the required service reaches the static
	 * pass.
	 */
	FileSystemDiscovery getFsServiceInternal() {
		if (!__FsService) {
			return this.fsService;
		}
		return ((FileSystemDiscovery) (__IM.onGet(this, "fsService")));
	}

	/**
	 * Mirrors the getter: writes the field directly, or hands the value to the manager's onSet
	 * when the field is registered.
	 */
	void setFsServiceInternal(FileSystemDiscovery fsService) {
		if (!__FsService) {
			this.fsService = fsService;
			return;
		}

		__IM.onSet(this, "fsService", fsService);
	}

	/**
	 * Passes null, so setInstanceManager returns at once and no interception is set up.
	 */
	public JonasDiscovery() {
		this(null);
	}

	private JonasDiscovery(InstanceManager __Manager) {
		setInstanceManager(__Manager);
	}

	/**
	 * Public entry point. It is synchronized, so two discovery runs on one instance never overlap.
	 * When the method is registered, the manager sees the entry, sees the result on exit, and sees
	 * any throwable before it is rethrown.
	 */
	public synchronized List<Application> discoverApplications() {
		if (!__DiscoverApplications) {
			return discoverApplicationsImpl();
		}
		try {
			__IM.onEntry(this, "discoverApplications", new Object[0]);
			List __result = discoverApplicationsImpl();
			__IM.onExit(this, "discoverApplications", __result);
			return __result;
		} catch (Throwable __throwable) {
			__IM.onError(this, "discoverApplications", __throwable);
			throw __throwable;
		}
	}

	/**
	 * One logger shared by all instances; the dynamic pass uses it for failures of the JGroups
	 * step.
	 */
	private static Log logger = LogFactory.getLog(JonasDiscovery.class);

	private static final String TYPE = "JOnAS";
	/**
	 * Classpath resources; the static pass turns each into a DiscoveryPattern and matches it
	 * against candidate directories.
	 */
	private static final String JONAS_BASE_PATTERN_FILE = "/jonasbase.xml";
	private static final String MICRO_JONAS_PATTERN_FILE = "/microjonas.xml";
	private static final String JONAS_ROOT_PATTERN_FILE = "/jonasroot.xml";
	private static final String ALREADY_STARTED_JONAS_PATTERN_FILE = "/alreadystartedjonas.xml";
	/**
	 * versions.properties is read at the installation root, and its org.ow2.jonas key gives the
	 * version for root-like types.
	 */
	private static final String VERSION_PROPERTY_FILE_NAME = "versions.properties";
	private static final String JONAS_VERSION_PROPERTY_NAME = "org.ow2.jonas";
	
	/**
	 * carol.protocols names the protocol; the key carol.<protocol>.url then holds the address that
	 * the JMX URL is built from.
	 */
	private static final String CAROL_FILE_NAME = "carol.properties";
	private static final String CONF_DIRECTORY_NAME = "conf";
	private static final String CAROL_PROTOCOLS_KEY = "carol.protocols";
	
	private static final String JONAS_BASE_MBEAN_ATTRIBUTE_NAME = "jonasBase";
	private static final String JONAS_ROOT_MBEAN_ATTRIBUTE_NAME = "jonasRoot";
	/**
	 * Matches an MBean with j2eeType=J2EEServer in any domain; the first match supplies both
	 * jonasBase and jonasRoot.
	 */
	private static final String JONAS_J2EE_SERVER_OBJECTNAME_PATTERN = "*:j2eeType=J2EEServer,*";
	
	/**
	 * jonas.properties keys used only by the JGroups step: the services list, the stack file, the
	 * group to join and the reconnection timeout.
	 */
	private static final String JONAS_SERVICES_KEY = "jonas.services";
	private static final String DISCOVERY_SERVICE_NAME = "discovery";
	private static final String JGROUPS_CONFIGURATION_FILE_KEY = "jonas.service.discovery.jgroups.conf";
	private static final String JGROUPS_GROUP_NAME_KEY = "jonas.service.discovery.group.name";
	private static final String JGROUPS_TIMEOUT_KEY = "jonas.service.discovery.reconnection.timeout";
	
	/**
	 * jonas.name ends the guessed connector name; domain.name goes into the outgoing DiscEvent.
	 */
	private static final String JONAS_NAME_KEY = "jonas.name";
	private static final String JONAS_DOMAIN_KEY = "domain.name"; 
	
	private static final String JONAS_PROPS_FILE_NAME = "jonas.properties";
	
	/**
	 * Used as both server name and server id in the DiscEvent this agent announces.
	 */
	private static final String LOCAL_SERVER_NAME = "jasmineagent";
	
	/**
	 * Milliseconds the dynamic pass sleeps after sending its DiscEvent. This is the only window in
	 * which JGroupsHandler can collect replies before the channel is closed.
	 */
	private static final int DEFAULT_WAITING_TIME_FOR_JGROUPS_EVENT = 2000;

	/**
	 * This and the flags below are set in setInstanceManager. Each is true only when the manager
	 * registered the matching field or method, and it decides whether the wrapper routes through
	 * the manager.
	 */
	private boolean __FsService;

	/**
	 * Required dependency, read through getFsServiceInternal so that an injected value is used
	 * when the manager handles the field.
	 */
	@Requires
	private FileSystemDiscovery fsService;

	private boolean __DiscoverApplications;

	private boolean __DiscoverApplicationsDynamic;

	private boolean __GetJonasBase;

	private boolean __GetJonasRoot;

	private boolean __GetAttributeFromMBeanServer;

	private boolean __TryConnectToUrl;

	private boolean __GetPossibleUrlFromCarol;

	private boolean __GetPossibleUrlFromCarolWithName;

	private boolean __GetPropertyFile;

	private boolean __DiscoverApplicationsStatic;

	private boolean __GetStringInFile;

	private boolean __GetType;

	/**
	 * The dynamic pass updates the Application objects of the static list in place and returns
	 * that same list.
	 */
	private List<Application> discoverApplicationsImpl() {
		return discoverApplications_dynamic(discoverApplications_static());
	}

	private List<Application> discoverApplications_dynamic(List<Application> applications) {
		if (!__DiscoverApplicationsDynamic) {
			return discoverApplications_dynamicImpl(applications);
		}
		try {
			__IM.onEntry(this, "discoverApplications_dynamic$java_util_List", new Object[] {applications});
			List __result = discoverApplications_dynamicImpl(applications);
			__IM.onExit(this, "discoverApplications_dynamic$java_util_List", __result);
			return __result;
		} catch (Throwable __throwable) {
			__IM.onError(this, "discoverApplications_dynamic$java_util_List", __throwable);
			throw __throwable;
		}
	}

	/**
	 * Runs up to three probes per application. The carol probe always runs; the process-list and
	 * JGroups probes run only while the application is not yet RUNNING. An application becomes
	 * RUNNING only when a JMX server answers and reports a jonasBase equal, ignoring case, to the
	 * root location. Anything left unconfirmed becomes STOPPED.
	 */
	private List<Application> discoverApplications_dynamicImpl(List<Application> discoverApplicationsStatic) {
		File processList = null;
		// The process list is captured only on non-Windows systems. On Windows, or if running ps
		// fails, processList stays null and the process-list step below is skipped.
		if (!System.getProperty("os.name").startsWith("Win")) {
			try {
				// The ps output is copied to a file so that each application can scan it line by
				// line later in the loop.
				Process p = Runtime.getRuntime().exec("/bin/ps aux");
				processList = Utilities.convertStreamToFile(p.getInputStream());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Dynamic Discovery
		for (Application application : discoverApplicationsStatic) {
			// Discovery based on carol.properties and jonas.propertiers
			String jmxUrl = getPossibleUrlFromCarol(
					getPropertyFile(CAROL_FILE_NAME, application.getRootLocation()),
					getPropertyFile(JONAS_PROPS_FILE_NAME, application.getRootLocation()));
			// Both property files must exist under the root's conf directory. Exceptions from
			// finding them or building the URL are not caught in this method, so they propagate
			// out of discoverApplications.
			if (tryConnectToUrl(jmxUrl)) {
				String jonasRoot = getJonasRoot(jmxUrl);
				String jonasBase = getJonasBase(jmxUrl);
				// A reachable server counts only if it is this installation. A null jonasBase,
				// which a failed MBean query returns, never matches.
				if (application.getRootLocation().equalsIgnoreCase(jonasBase)) {
					// Wraps the current property list, adds the connector URL and the confirmed
					// base and root, then stores the list back on the application.
					JonasApplicationPropertiesMap jonasProps = new JonasApplicationPropertiesMap(
							application.getApplicationProperties());
					jonasProps.setJmxConnector(jmxUrl);
					jonasProps.setConfirmedJonasBase(jonasBase);
					jonasProps.setConfirmedJonasRoot(jonasRoot);
					application.setState(ApplicationState.RUNNING);
					application.setApplicationProperties(jonasProps
							.getPropertiesList());
				}
			}
			
			// Discovery based on search of -Djonas.name in the process list
			if (processList != null) {
				// Skipped for applications already confirmed RUNNING and for those whose
				// Installation Type is JONAS_ROOT.
				if (!application.stateAsApplicationState()
						.equals(ApplicationState.RUNNING)
						&& !application
								.getProperty("Installation Type").equals(
										JonasType.JONAS_ROOT.toString())) {
					// Takes the first ps line that contains -Djonas.base=<root>. For example, a
					// line "... -Djonas.base=/opt/base -Djonas.name=node1 ..." gives the token
					// -Djonas.name=node1, and the name becomes node1.
					String res = getStringInFile(
							"-Djonas.base=" + application.getRootLocation(), processList);
					if (res != null && res.contains("-Djonas.name")) {
						StringTokenizer tokenizer = new StringTokenizer(res, " ");
						// keepon stops the scan after the first -Djonas.name token, so only one
						// name per line is tried.
						boolean keepon = true;
						while (keepon && tokenizer.hasMoreTokens()) {
							String next = tokenizer.nextToken();
							if (next.contains("-Djonas.name")) {
								keepon = false;
								next = next.replaceAll("-Djonas.name=", "");
								// Same URL as in the first probe, but the server name comes from
								// the running process instead of jonas.properties.
								String jmxNewUrl = getPossibleUrlFromCarol(
										getPropertyFile(CAROL_FILE_NAME,
												application.getRootLocation()),
										getPropertyFile(JONAS_PROPS_FILE_NAME,
												application.getRootLocation()),
										next);
								if (tryConnectToUrl(jmxNewUrl)) {
									String jonasRoot = getJonasRoot(jmxNewUrl);
									String jonasBase = getJonasBase(jmxNewUrl);
									if (application.getRootLocation().equalsIgnoreCase(jonasBase)) {
										JonasApplicationPropertiesMap jonasProps = new JonasApplicationPropertiesMap(
												application
														.getApplicationProperties());
										jonasProps.setJmxConnector(jmxNewUrl);
										jonasProps.setConfirmedJonasBase(jonasBase);
										jonasProps.setConfirmedJonasRoot(jonasRoot);
										application
												.setState(ApplicationState.RUNNING);
										application
												.setApplicationProperties(jonasProps
														.getPropertiesList());
									}
								}
							}
						}
					}
				}
			}
			
			// Discovery based on Internal Discovery Service
			if (!application.stateAsApplicationState().equals(ApplicationState.RUNNING)) {
				// Declared outside the try so the catch can close a channel that was opened before
				// a later step failed.
				IChannel channel = null;
				try {
					File conf = new File(application.getRootLocation(), CONF_DIRECTORY_NAME);
					File confFile = new File (conf, JONAS_PROPS_FILE_NAME);
					// A missing key, an unreadable file, a bad number or a JGroups error all land
					// in the catch below. The state is left unchanged there, so the STOPPED
					// fallback applies.
					PropertyManager prop = new PropertyManager(confFile.getAbsolutePath());
					String runningServices = prop.getProperty(JONAS_SERVICES_KEY);
					// A plain substring test on the raw services value; this step runs only when
					// it mentions discovery.
					if (runningServices.contains(DISCOVERY_SERVICE_NAME)) {
						// The JGroups stack file named in jonas.properties is resolved relative to
						// the conf directory.
						URL confile = new File(conf, prop.getProperty(JGROUPS_CONFIGURATION_FILE_KEY)).toURL();
						ProtocolStackConfigurator configurator = ConfiguratorFactory.getStackConfigurator(confile);
						channel = new JChannelWrapper (configurator.getProtocolStackString());
            			// LOCAL set to false keeps the channel from delivering its own message
            			// back to itself; AUTO_RECONNECT lets it rejoin after a drop.
            			channel.setOpt(Channel.LOCAL, false);
						channel.setOpt(Channel.AUTO_RECONNECT, true);
						// The reconnection timeout is parsed from jonas.properties; a missing or
						// non-numeric value makes parseInt throw into the catch.
						channel.addChannelListener(new ConnectionManager(
								Integer.parseInt(prop.getProperty(JGROUPS_TIMEOUT_KEY)),
								channel, IDiscoveryChannel.class));
						// Joins the group named in jonas.properties; the local address used below
						// exists only after this connect.
						channel.connect(prop.getProperty(JGROUPS_GROUP_NAME_KEY));
						
						// Creation of a DiscEvent
      			String sourceAddr = ((IpAddress)channel.getLocalAddress()).getIpAddress().toString() ;
    			int sourcePort = ((IpAddress)channel.getLocalAddress()).getPort() ;
    			String serverName = LOCAL_SERVER_NAME;
    			String domainName = prop.getProperty(JONAS_DOMAIN_KEY);
    			String serverId = LOCAL_SERVER_NAME;
    			String[] connectorURLs = null;
    			boolean isMaster = true;
    			// Announces this agent as a master named jasmineagent, at the channel's local IP
    			// and port, with no connector URLs of its own.
    			DiscEvent event = new DiscEvent(sourceAddr, sourcePort, serverName, domainName, serverId, connectorURLs, isMaster);
    			event.setState("starting up");
    			
    			// The receiver is installed before sending, so replies to the announcement have a
    			// listener as soon as they arrive.
    			JGroupsHandler comHandler= new JGroupsHandler();
						channel.setReceiver(comHandler);
						// A null destination sends the serialized event to the whole group, with
						// the local address as the source.
						channel.send(null, channel.getLocalAddress(), JGroupsDiscoveryUtils.objectToBytes(event));
						
						// Replies arriving after this sleep are not seen, because the channel is
						// closed right after it.
						Thread.sleep(DEFAULT_WAITING_TIME_FOR_JGROUPS_EVENT);					
		        
						channel.close();
						
						// Connector URLs gathered from the replies are probed in turn. The first
						// one whose jonasBase matches marks the application, and break skips the
						// rest.
						List<String> urlConnectors = comHandler.getUrlConnectors();
						for (String connector : urlConnectors) {
							if (tryConnectToUrl(connector)) {
								String jonasRoot = getJonasRoot(connector);
								String jonasBase = getJonasBase(connector);
								if (application.getRootLocation().equalsIgnoreCase(jonasBase)) {
									JonasApplicationPropertiesMap jonasProps = new JonasApplicationPropertiesMap(
											application.getApplicationProperties());
									jonasProps.setJmxConnector(connector);
									jonasProps.setConfirmedJonasBase(jonasBase);
									jonasProps.setConfirmedJonasRoot(jonasRoot);
									application.setState(ApplicationState.RUNNING);
									application.setApplicationProperties(jonasProps
											.getPropertiesList());
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					logger.error("An error occured while trying to use Jonas Internal Discovery Service to discover the application, exception is {0}", e.getMessage());
					// Closes the channel here because the normal close was skipped when the
					// exception came before it.
					if (channel != null) {
						channel.close();
					}
				}
			}
			
			// Application not found
			if (!application.stateAsApplicationState().equals(
					ApplicationState.RUNNING)) {
				// Anything no probe confirmed, including UNKNOWN from the static pass, ends as
				// STOPPED, so every returned application is RUNNING or STOPPED.
				application.setState(ApplicationState.STOPPED);
			}
		}
		if (processList != null) {
			// Removes the temporary ps output once all applications have been scanned.
			processList.delete();
		}
		return discoverApplicationsStatic;
	}

	/**
	 * Returns the jonasBase attribute of the first J2EEServer MBean at the URL, or null on any
	 * failure.
	 */
	private String getJonasBase(String jmxUrl) {
		if (!__GetJonasBase) {
			return getJonasBaseImpl(jmxUrl);
		}
		try {
			__IM.onEntry(this, "getJonasBase$java_lang_String", new Object[] {jmxUrl});
			String __result = getJonasBaseImpl(jmxUrl);
			__IM.onExit(this, "getJonasBase$java_lang_String", __result);
			return __result;
		} catch (Throwable __throwable) {
			__IM.onError(this, "getJonasBase$java_lang_String", __throwable);
			throw __throwable;
		}
	}

	private String getJonasBaseImpl(String jmxUrl) {
		return getAttributeFromMBeanServer(jmxUrl, JONAS_J2EE_SERVER_OBJECTNAME_PATTERN, JONAS_BASE_MBEAN_ATTRIBUTE_NAME);
	}

	/**
	 * Returns the jonasRoot attribute the same way, over a separate JMX connection.
	 */
	private String getJonasRoot(String jmxUrl) {
		if (!__GetJonasRoot) {
			return getJonasRootImpl(jmxUrl);
		}
		try {
			__IM.onEntry(this, "getJonasRoot$java_lang_String", new Object[] {jmxUrl});
			String __result = getJonasRootImpl(jmxUrl);
			__IM.onExit(this, "getJonasRoot$java_lang_String", __result);
			return __result;
		} catch (Throwable __throwable) {
			__IM.onError(this, "getJonasRoot$java_lang_String", __throwable);
			throw __throwable;
		}
	}

	private String getJonasRootImpl(String jmxUrl) {
		return getAttributeFromMBeanServer(jmxUrl, JONAS_J2EE_SERVER_OBJECTNAME_PATTERN, JONAS_ROOT_MBEAN_ATTRIBUTE_NAME);
	}

	private String getAttributeFromMBeanServer(String jmxUrl, String mbeanPattern, String attributeName) {
		if (!__GetAttributeFromMBeanServer) {
			return getAttributeFromMBeanServerImpl(jmxUrl, mbeanPattern, attributeName);
		}
		try {
			__IM.onEntry(this, "getAttributeFromMBeanServer$java_lang_String$java_lang_String$java_lang_String", new Object[] {jmxUrl, mbeanPattern, attributeName});
			String __result = getAttributeFromMBeanServerImpl(jmxUrl, mbeanPattern, attributeName);
			__IM.onExit(this, "getAttributeFromMBeanServer$java_lang_String$java_lang_String$java_lang_String", __result);
			return __result;
		} catch (Throwable __throwable) {
			__IM.onError(this, "getAttributeFromMBeanServer$java_lang_String$java_lang_String$java_lang_String", __throwable);
			throw __throwable;
		}
	}

	/**
	 * Opens a fresh JMX connection for each call, queries the pattern, takes the first element of
	 * the result and reads the attribute as a String. An empty result throws on the array index
	 * and, like every other exception, gives null. The context class loader is switched to this
	 * class's loader while JMXConnectorFactory loads providers, and finally both closes the
	 * connector and restores the loader.
	 */
	private String getAttributeFromMBeanServerImpl(String jmxUrl, String mbeanPattern, String attributeName) {
		JMXConnector jmxc = null;
		ClassLoader old = Thread.currentThread().getContextClassLoader(); Thread.currentThread().setContextClassLoader(JonasDiscovery.class.getClassLoader()); try {
			JMXServiceURL url = new JMXServiceURL(jmxUrl);
			jmxc = JMXConnectorFactory.connect(url, null);
			MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();
			ObjectName myObjectName = new ObjectName(mbeanPattern);
			Set<ObjectInstance> mbeanSet = mbsc.queryMBeans(myObjectName, null);
			// When several servers match, which one is taken depends on the order of the returned
			// Set.
			ObjectInstance mbeanObjectInstance = (ObjectInstance) (mbeanSet
					.toArray())[0];
			ObjectName mbeanObjectName = mbeanObjectInstance.getObjectName();
			return (String) mbsc.getAttribute(mbeanObjectName,  attributeName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (jmxc != null) {
				try {
					jmxc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Thread.currentThread().setContextClassLoader(old);
		}
	}

	private Boolean tryConnectToUrl(String jmxUrl) {
		if (!__TryConnectToUrl) {
			return tryConnectToUrlImpl(jmxUrl);
		}
		try {
			__IM.onEntry(this, "tryConnectToUrl$java_lang_String", new Object[] {jmxUrl});
			Boolean __result = tryConnectToUrlImpl(jmxUrl);
			__IM.onExit(this, "tryConnectToUrl$java_lang_String", __result);
			return __result;
		} catch (Throwable __throwable) {
			__IM.onError(this, "tryConnectToUrl$java_lang_String", __throwable);
			throw __throwable;
		}
	}

	/**
	 * True only if a connection opens, and that connection is closed at once. Any exception,
	 * including one from a null or malformed URL, gives false, so callers can pass unchecked URLs.
	 */
	private Boolean tryConnectToUrlImpl(String jmxUrl) {
		ClassLoader old = Thread.currentThread().getContextClassLoader(); Thread.currentThread().setContextClassLoader(JonasDiscovery.class.getClassLoader()); try {
			JMXServiceURL url = new JMXServiceURL(jmxUrl);
			JMXConnector jmxc = JMXConnectorFactory.connect(url, null);
			jmxc.close();
			return true;
		} catch (Exception e) {
			return false;
		} finally { Thread.currentThread().setContextClassLoader(old); }
	}

	private String getPossibleUrlFromCarol(File carolPropertyFile,
			File jonasPropertyFile) {
		if (!__GetPossibleUrlFromCarol) {
			return getPossibleUrlFromCarolImpl(carolPropertyFile,
					jonasPropertyFile);
		}
		try {
			__IM.onEntry(this, "getPossibleUrlFromCarol$java_io_File$java_io_File", new Object[] {carolPropertyFile, jonasPropertyFile});
			String __result = getPossibleUrlFromCarolImpl(carolPropertyFile,
					jonasPropertyFile);
			__IM.onExit(this, "getPossibleUrlFromCarol$java_io_File$java_io_File", __result);
			return __result;
		} catch (Throwable __throwable) {
			__IM.onError(this, "getPossibleUrlFromCarol$java_io_File$java_io_File", __throwable);
			throw __throwable;
		}
	}

	private String getPossibleUrlFromCarolImpl(File carolPropertyFile,
			File jonasPropertyFile) {
		PropertyManager props = new PropertyManager(
				carolPropertyFile.getAbsolutePath());
		String carolProtocol = props.getProperty(CAROL_PROTOCOLS_KEY);
		String carolUrl = props.getProperty("carol." + carolProtocol + ".url");
		StringTokenizer tokenizer = new StringTokenizer(carolUrl, ":");
		String protocol = tokenizer.nextToken();
		String host = tokenizer.nextToken();
		String port = tokenizer.nextToken();
		props = new PropertyManager(jonasPropertyFile.getAbsolutePath());
		String jonasName = props.getProperty(JONAS_NAME_KEY);
		return "service:jmx:" + protocol + ":" + host + "/jndi/" + protocol
				+ ":" + host + ":" + port + "/" + carolProtocol
				+ "connector_" + jonasName;
	}

	private String getPossibleUrlFromCarol(File carolPropertyFile,
			File jonasPropertyFile, String name) {
		if (!__GetPossibleUrlFromCarolWithName) {
			return getPossibleUrlFromCarolWithNameImpl(carolPropertyFile,
					jonasPropertyFile, name);
		}
		try {
			__IM.onEntry(this, "getPossibleUrlFromCarol$java_io_File$java_io_File$java_lang_String", new Object[] {carolPropertyFile, jonasPropertyFile, name});
			String __result = getPossibleUrlFromCarolWithNameImpl(
					carolPropertyFile, jonasPropertyFile, name);
			__IM.onExit(this, "getPossibleUrlFromCarol$java_io_File$java_io_File$java_lang_String", __result);
			return __result;
		} catch (Throwable __throwable) {
			__IM.onError(this, "getPossibleUrlFromCarol$java_io_File$java_io_File$java_lang_String", __throwable);
			throw __throwable;
		}
	}

	/**
	 * Same construction, but jonas.properties is not read: the caller supplies the name from the
	 * process list, so node1 gives a URL ending in jrmpconnector_node1.
	 */
	private String getPossibleUrlFromCarolWithNameImpl(
			File carolPropertyFile, File jonasPropertyFile, String name) {
		PropertyManager props = new PropertyManager(
				carolPropertyFile.getAbsolutePath());
		String carolProtocol = props.getProperty(CAROL_PROTOCOLS_KEY);
		String carolUrl = props.getProperty("carol." + carolProtocol + ".url");
		StringTokenizer tokenizer = new StringTokenizer(carolUrl, ":");
		String protocol = tokenizer.nextToken();
		String host = tokenizer.nextToken();
		String port = tokenizer.nextToken();
		return "service:jmx:" + protocol + ":" + host + "/jndi/" + protocol
				+ ":" + host + ":" + port + "/" + carolProtocol
				+ "connector_" + name;
	}

	private File getPropertyFile(String fileName, String rootLocation) {
		if (!__GetPropertyFile) {
			return getPropertyFileImpl(fileName, rootLocation);
		}
		try {
			__IM.onEntry(this, "getPropertyFile$java_lang_String$java_lang_String", new Object[] {fileName, rootLocation});
			File __result = getPropertyFileImpl(fileName, rootLocation);
			__IM.onExit(this, "getPropertyFile$java_lang_String$java_lang_String", __result);
			return __result;
		} catch (Throwable __throwable) {
			__IM.onError(this, "getPropertyFile$java_lang_String$java_lang_String", __throwable);
			throw __throwable;
		}
	}

	/**
	 * Takes the first conf entry under rootLocation, then the first entry there accepted by an
	 * AgentFileFilter built with fileName. If the root is not a directory, listFiles returns null;
	 * if nothing matches, the array is empty. Both cases throw instead of returning null.
	 */
	private File getPropertyFileImpl(String fileName, String rootLocation) {
		File root = new File(rootLocation);
		File[] subRoot = root.listFiles(new AgentFileFilter(CONF_DIRECTORY_NAME));
		File[] confFiles = subRoot[0]
				.listFiles(new AgentFileFilter(fileName));
		return confFiles[0];
	}

	/**
	 * Public, so the static pass alone can be run to list installations without probing any
	 * servers.
	 */
	public List<Application> discoverApplications_static() {
		if (!__DiscoverApplicationsStatic) {
			return discoverApplications_staticImpl();
		}
		try {
			__IM.onEntry(this, "discoverApplications_static", new Object[0]);
			List __result = discoverApplications_staticImpl();
			__IM.onExit(this, "discoverApplications_static", __result);
			return __result;
		} catch (Throwable __throwable) {
			__IM.onError(this, "discoverApplications_static", __throwable);
			throw __throwable;
		}
	}

	/**
	 * Builds a new list on every call. Candidates come only from the file-system search for the
	 * base pattern, which is why isJonasBase is set to true without a match.
	 */
	private List<Application> discoverApplications_staticImpl() {
		List<Application> applicationList = new LinkedList<Application>();

		DiscoveryPattern jonasBasePattern = PatternUtility
				.convertFileToPattern(this.getClass().getResourceAsStream(JONAS_BASE_PATTERN_FILE));
		DiscoveryPattern jonasRootPattern = PatternUtility
				.convertFileToPattern(this.getClass().getResourceAsStream(JONAS_ROOT_PATTERN_FILE));
		DiscoveryPattern jonasStartedOncePattern = PatternUtility
				.convertFileToPattern(this.getClass().getResourceAsStream(ALREADY_STARTED_JONAS_PATTERN_FILE));
		DiscoveryPattern microJonasPattern = PatternUtility
				.convertFileToPattern(this.getClass().getResourceAsStream(MICRO_JONAS_PATTERN_FILE));

		logger.info("Starting discovering JOnAS");

		List<File> fileList = getFsServiceInternal().searchPattern(jonasBasePattern);

		for (File base : fileList) {

			// Every candidate starts UNKNOWN; only the dynamic pass sets RUNNING or STOPPED.
			Application application = new Application();
			application.setApplicationType(TYPE);
			application.setRootLocation(base.getAbsolutePath());
			application.setState(ApplicationState.UNKNOWN);

			Boolean isJonasBase = true;
			Boolean isJonasRoot = PatternUtility.matchPattern(base,
					jonasRootPattern);
			Boolean hasAlreadyBeenStartedOnce = PatternUtility.matchPattern(
					base, jonasStartedOncePattern);
			Boolean isMicroJonas = PatternUtility.matchPattern(base,
					microJonasPattern);

			Boolean wellFormedDirectory = true;
			
			JonasApplicationPropertiesMap jonasProps = new JonasApplicationPropertiesMap();

			// Branches are tested in order. Not root and not micro gives JONAS_BASE. Root gives
			// JONAS_ROOT, or JONAS_ROOT_AND_BASE when the started-once pattern also matches. Not
			// root but micro gives MICRO_JONAS.
			if (isJonasBase && !isJonasRoot && !isMicroJonas) {
				// JONAS_BASE
				jonasProps.setJonasType(JonasType.JONAS_BASE);
			} else if (isJonasRoot && !hasAlreadyBeenStartedOnce) {
				// JONAS_ROOT installed but never started
				jonasProps.setJonasType(JonasType.JONAS_ROOT);
			} else if (isJonasRoot && hasAlreadyBeenStartedOnce) {
				// JONAS_ROOT and JONAS_BASE installed
				jonasProps.setJonasType(JonasType.JONAS_ROOT_AND_BASE);
			} else if (!isJonasRoot && isMicroJonas) {
				// MICRO_JONAS
				jonasProps.setJonasType(JonasType.MICRO_JONAS);
			} else {
				wellFormedDirectory = false;
			}

			if (wellFormedDirectory) {
				// The version is read only for root-like and micro types; a plain base gets no
				// version property.
				if (jonasProps.getJonasType().equals(JonasType.JONAS_ROOT) || 
				    jonasProps.getJonasType().equals(JonasType.JONAS_ROOT_AND_BASE) || 
				    jonasProps.getJonasType().equals(JonasType.MICRO_JONAS) ) {
					PropertyManager props = new PropertyManager(base.getAbsolutePath() + "/" + VERSION_PROPERTY_FILE_NAME);
					String jonasVersion = props.getProperty(JONAS_VERSION_PROPERTY_NAME);
					jonasProps.setJonasVersion(jonasVersion);
				}
				// Only well-formed directories are kept, each carrying its type, and its version
				// where one was read, as properties.
				application.setApplicationProperties(jonasProps.getPropertiesList());				
				applicationList.add(application);
			}
		}	
		return applicationList;
	}

	private String getStringInFile(String search, File file) {
		if (!__GetStringInFile) {
			return getStringInFileImpl(search, file);
		}
		try {
			__IM.onEntry(this, "getStringInFile$java_lang_String$java_io_File", new Object[] {search, file});
			String __result = getStringInFileImpl(search, file);
			__IM.onExit(this, "getStringInFile$java_lang_String$java_io_File", __result);
			return __result;
		} catch (Throwable __throwable) {
			__IM.onError(this, "getStringInFile$java_lang_String$java_io_File", __throwable);
			throw __throwable;
		}
	}

	/**
	 * Returns the first line containing search as a plain substring. It returns null when no line
	 * matches or when reading fails, and the reader is closed on both return paths inside the try.
	 */
	private String getStringInFileImpl(String search, File file) {
		try {

			InputStream ips = new FileInputStream(file);
			InputStreamReader ipsr = new InputStreamReader(ips);
			BufferedReader br = new BufferedReader(ipsr);
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains(search)) {
					br.close();
					return line;
				}
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Reports the same type string that the static pass sets on every Application it creates.
	 */
	public String getType() {
		if (!__GetType) {
			return getTypeImpl();
		}
		try {
			__IM.onEntry(this, "getType", new Object[0]);
			String __result = getTypeImpl();
			__IM.onExit(this, "getType", __result);
			return __result;
		} catch (Throwable __throwable) {
			__IM.onError(this, "getType", __throwable);
			throw __throwable;
		}
	}

	private String getTypeImpl() {
		return TYPE;
	}

	/**
	 * Stores the manager and sets one flag for each field or method name it registered. Method
	 * names carry their parameter types after '$', which is why the two getPossibleUrlFromCarol
	 * overloads have separate flags. A null manager leaves every flag false.
	 */
	private void setInstanceManager(InstanceManager __Manager) {
		if (__Manager == null) {
			return;
		}
		__IM = __Manager;
		Set __fieldsName = __IM.getRegistredFields();
		if (__fieldsName != null) {
			if (__fieldsName.contains("fsService")) {
				__FsService = true;
			}
		}
		Set __methodsName = __IM.getRegistredMethods();
		if (__methodsName != null) {
			if (__methodsName.contains("discoverApplications")) {
				__DiscoverApplications = true;
			}
			if (__methodsName.contains("discoverApplications_dynamic$java_util_List")) {
				__DiscoverApplicationsDynamic = true;
			}
			if (__methodsName.contains("getJonasBase$java_lang_String")) {
				__GetJonasBase = true;
			}
			if (__methodsName.contains("getJonasRoot$java_lang_String")) {
				__GetJonasRoot = true;
			}
			if (__methodsName.contains("getAttributeFromMBeanServer$java_lang_String$java_lang_String$java_lang_String")) {
				__GetAttributeFromMBeanServer = true;
			}
			if (__methodsName.contains("tryConnectToUrl$java_lang_String")) {
				__TryConnectToUrl = true;
			}
			if (__methodsName.contains("getPossibleUrlFromCarol$java_io_File$java_io_File")) {
				__GetPossibleUrlFromCarol = true;
			}
			if (__methodsName.contains("getPossibleUrlFromCarol$java_io_File$java_io_File$java_lang_String")) {
				__GetPossibleUrlFromCarolWithName = true;
			}
			if (__methodsName.contains("getPropertyFile$java_lang_String$java_lang_String")) {
				__GetPropertyFile = true;
			}
			if (__methodsName.contains("discoverApplications_static")) {
				__DiscoverApplicationsStatic = true;
			}
			if (__methodsName.contains("getStringInFile$java_lang_String$java_io_File")) {
				__GetStringInFile = true;
			}
			if (__methodsName.contains("getType")) {
				__GetType = true;
			}
		}
	}

	/**
	 * Returns the stored manager, which is null when the instance was built with the public
	 * constructor.
	 */
	public ComponentInstance getComponentInstance() {
		return __IM;
	}
}
