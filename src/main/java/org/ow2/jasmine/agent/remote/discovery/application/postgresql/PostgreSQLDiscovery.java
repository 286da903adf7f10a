/*
 * Finds PostgreSQL installations on the local host and reports each one as an Application. A
 * static pass loads two discovery patterns from classpath resources and asks the injected
 * file-system service for matching directories. It then reads port, listen_addresses and
 * max_connections from a postgresql.conf found under a "data" or "main" subdirectory. A dynamic
 * pass then probes each configured port on the local host and raises the state to MAYBE_RUNNING
 * when the probe succeeds. discoverApplications is synchronized and runs the two passes in that
 * order.
 */
package org.ow2.jasmine.agent.remote.discovery.application.postgresql;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.ow2.jasmine.agent.common.discovery.Application;
import org.ow2.jasmine.agent.common.discovery.ApplicationDiscoveryService;
import org.ow2.jasmine.agent.common.discovery.ApplicationState;
import org.ow2.jasmine.agent.common.utils.AgentFileFilter;
import org.ow2.jasmine.agent.common.utils.Utilities;
import org.ow2.jasmine.agent.remote.RemoteService;
import org.ow2.jasmine.agent.utils.filesystem.discovery.FileSystemDiscovery;
import org.ow2.jasmine.agent.utils.pattern.DiscoveryPattern;
import org.ow2.jasmine.agent.utils.pattern.PatternUtility;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

@Component(name = "JASMINe Agent PostgreSQL Discovery", propagation=true)
@Provides
@Instantiate
public class PostgreSQLDiscovery extends RemoteService implements ApplicationDiscoveryService {

	// Declare a Logger
	private static Log logger = LogFactory.getLog(PostgreSQLDiscovery.class);

	public static final String POSTGRE_PATTERN_FILE = "/postgresql.xml";

	public static final String POSTGRE_PATTERN_FILE_2 = "/postgresqlv2.xml";

	public static final String TYPE = "PostgreSQL";

	/**
	 * The port Key from configuration file
	 */
	public static final String POSTGRE_CONF_PORT_KEY = "port" ;
	/**
	 * The Listening addresses Key from configuration file
	 */
	public static final String POSTGRE_CONF_LISTEN_ADDRESSES_KEY = "listen_addresses" ;

	/**
	 * The Maximum Connections Key from configuration file
	 */
	public static final String POSTGRE_CONF_MAX_CONNECTIONS_KEY = "max_connections" ;

	/**
	 * Injected by iPOJO; the component needs it before any discovery can run.
	 */
	@Requires
	private FileSystemDiscovery fsService;

	/**
	 * discover the applications
	 * 
	 * @return the list of applications
	 */

	public synchronized List<Application> discoverApplications() {
		// The static pass must come first because the dynamic pass reads the port from the
		// properties the static pass stores.
		return this.discoverApplications_dynamic(this.discoverApplications_static());
	}

	private List<Application> discoverApplications_dynamic(List<Application> discoveredApplicationsStatic) {
		for(Application application : discoveredApplicationsStatic){
			// Rebuilds the typed view from the stored list, so a port that was never parsed
			// arrives here as 0.
			PostgreSQLApplicationPropertiesMap postgreSQLApplicationPropertiesMap = new PostgreSQLApplicationPropertiesMap(application.getApplicationProperties());
			int port = postgreSQLApplicationPropertiesMap.getPort();
			boolean listening = false;
			try {
				// If the local host name cannot be resolved, listening stays false and the state
				// is left as it was.
				listening = Utilities.scan(port, InetAddress.getLocalHost());
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			// A closed port leaves the state untouched, so the state is only ever raised here and
			// never lowered.
			if(listening){
				application.setState(ApplicationState.MAYBE_RUNNING);
			}
		}
		return discoveredApplicationsStatic;
	}

	private List<Application> discoverApplications_static() {
		List<Application> applicationList = new ArrayList<Application>();

		// First search for the pattern
		DiscoveryPattern postgrePattern = PatternUtility.convertFileToPattern(this.getClass().getResourceAsStream(POSTGRE_PATTERN_FILE));
		DiscoveryPattern postgrePattern2 = PatternUtility.convertFileToPattern(this.getClass().getResourceAsStream(POSTGRE_PATTERN_FILE_2));
		logger.info("Starting discovering Postgresql");
		// Results of both patterns are concatenated without removing duplicates, so a directory
		// matched by both yields two applications.
		List<File> fileList = fsService.searchPattern(postgrePattern);
		fileList.addAll(fsService.searchPattern(postgrePattern2));
		// Then create properties from found patterns
		for(File file : fileList) {

			Application application = new Application();
			application.setApplicationType(TYPE);
			application.setRootLocation(file.getAbsolutePath());
			// Stays UNKNOWN unless the dynamic pass finds the port open.
			application.setState(ApplicationState.UNKNOWN);
			try{
				File confdir = null;
				// Any exception from the first lookup, such as indexing an empty result, falls
				// back to "main"; if that lookup also fails, the outer catch logs the error and
				// the application is still added, without properties.
				try{
					// Configuration directory named "data"
					confdir = file.listFiles(new AgentFileFilter("data"))[0];
				}
				catch(Exception e1){
					// Otherwise fall back to a directory named "main"
					confdir = file.listFiles(new AgentFileFilter("main"))[0];
				}
				PostgreSQLApplicationPropertiesMap postgreSQLApplicationPropertiesMap = new PostgreSQLApplicationPropertiesMap();
				// An unreadable directory still reaches setApplicationProperties, with all three
				// properties carrying null values.
				if(confdir.canRead() == false){
					logger.warn("Unable to get PostgreSQL configuration at {0}, you do not have enough rights", file.getAbsolutePath());
				}
				else{
					File conf = confdir.listFiles(new AgentFileFilter("postgresql.conf"))[0];
					String port = Utilities.getStringInFile(POSTGRE_CONF_PORT_KEY, conf);
					String listening_addresses = Utilities.getStringInFile(POSTGRE_CONF_LISTEN_ADDRESSES_KEY, conf);
					String max_connections = Utilities.getStringInFile(POSTGRE_CONF_MAX_CONNECTIONS_KEY, conf);
					int portInt = 0;
					String listeningAddresses = null;
					int maxConnections = 0;
					// Each loop ends after its first token because every branch clears keepon, so
					// a setting is parsed only when written as key, space, "=", space, value. For
					// example, "port = 5432\t# c" splits on spaces into "port", "=", "5432\t#";
					// splitting the third token on tab gives 5432. "port=5432" leaves 0.
					boolean keepon = true;
					if(port != null){
						StringTokenizer portTk = new StringTokenizer(port, " ");
						while(keepon){
							if(portTk.hasMoreTokens()){
								String key = portTk.nextToken();
								if(key.equals(POSTGRE_CONF_PORT_KEY)){
									key = portTk.nextToken();
									if(key.equals("=")){
										StringTokenizer tknValue = new StringTokenizer(portTk.nextToken(), "	");
										// A non-numeric value throws here, and the outer catch
										// then skips storing every property for this application.
										portInt = Integer.parseInt(tknValue.nextToken());
									}
									keepon = false;
								}else{
									keepon = false;
								}
							}else{
								keepon = false;
							}
						}
					}
					if(listening_addresses != null){
						StringTokenizer tkListen = new StringTokenizer(listening_addresses, " ");
						keepon = true;
						while(keepon){
							if(tkListen.hasMoreTokens()){
								String key = tkListen.nextToken();
								if(key.equals(POSTGRE_CONF_LISTEN_ADDRESSES_KEY)){
									key = tkListen.nextToken();
									if(key.equals("=")){
										StringTokenizer tknValue = new StringTokenizer(tkListen.nextToken(), "	");
										// Keeps the raw token, so any quotes around the value in
										// the file are kept too.
										listeningAddresses = tknValue.nextToken();
									}
									keepon = false;
								}else{
									keepon = false;
								}
							}else{
								keepon = false;
							}
						}
					}
					if(max_connections != null){
						StringTokenizer tkMax = new StringTokenizer(max_connections, " ");
						keepon = true;
						while(keepon){
							if(tkMax.hasMoreTokens()){
								String key = tkMax.nextToken();
								if(key.equals(POSTGRE_CONF_MAX_CONNECTIONS_KEY)){
									key = tkMax.nextToken();
									if(key.equals("=")){
										StringTokenizer tknValue = new StringTokenizer(tkMax.nextToken(), "	");
										// Parsed the same way as the port; a value that is not an
										// integer ends in the outer catch.
										maxConnections = Integer.parseInt(tknValue.nextToken());
									}
									keepon = false;
								}else{
									keepon = false;
								}
							}else{
								keepon = false;
							}
						}
					}
					// Values that were not found keep their defaults, null or 0, and the 0s become
					// null in the properties list.
					postgreSQLApplicationPropertiesMap.setListeningAddresses(listeningAddresses);
					postgreSQLApplicationPropertiesMap.setMaxConnections(maxConnections);
					postgreSQLApplicationPropertiesMap.setPort(portInt);
				}
				application.setApplicationProperties(postgreSQLApplicationPropertiesMap.getPropertiesList());
			}
			catch(Exception e){
				// The application is still added below with state UNKNOWN.
				logger.warn("Unable to get PostgreSQL configuration at {0}, exception is : {1}",file.getAbsolutePath(), e.getMessage());
				e.printStackTrace();
			}
			applicationList.add(application);	
		}
		return applicationList;
	}

	/**
	 * 
	 * @see org.ow2.jasmine.agent.common.discovery.ApplicationDiscoveryService#getType() 
	 */
	public String getType() {
		return TYPE;
	}
}
