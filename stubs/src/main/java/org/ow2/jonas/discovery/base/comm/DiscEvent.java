/*
 * Stand-in for the discovery event of the JOnAS discovery service, which no registry may give us:
 * what a server announces of itself to the group, with the connector URLs it can be reached at.
 */
package org.ow2.jonas.discovery.base.comm;

import java.io.Serializable;

public class DiscEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sourceAddress;
	private int sourcePort;
	private String serverName;
	private String domainName;
	private String serverId;
	private String[] connectorURL;
	private boolean isMaster;
	private String state;

	public DiscEvent(String sourceAddress, int sourcePort, String serverName, String domainName,
			String serverId, String[] connectorURL, boolean isMaster) {
		this.sourceAddress = sourceAddress;
		this.sourcePort = sourcePort;
		this.serverName = serverName;
		this.domainName = domainName;
		this.serverId = serverId;
		this.connectorURL = connectorURL;
		this.isMaster = isMaster;
	}

	public String[] getConnectorURL() {
		return connectorURL;
	}

	public void setState(String state) {
		this.state = state;
	}
}
