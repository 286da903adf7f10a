package org.ow2.jasmine.agent.remote.discovery.application.jonas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.ow2.jonas.discovery.base.comm.DiscEvent;
import org.ow2.jonas.discovery.jgroups.utils.JGroupsDiscoveryUtils;

/**
 * Collects the connector URLs of the discovery events that the servers send back.
 */
public class JGroupsHandler extends ReceiverAdapter {
	private List<String> urlConnectors = new ArrayList<String>();

	public void receive(Message msg) {
		try {
			Object event = JGroupsDiscoveryUtils.bytesToObject(msg.getBuffer());
			if (event instanceof DiscEvent && ((DiscEvent) event).getConnectorURL() != null) {
				synchronized (urlConnectors) {
					urlConnectors.addAll(Arrays.asList(((DiscEvent) event).getConnectorURL()));
				}
			}
		} catch (Exception e) {
			// A message that is not a discovery event carries no connector.
		}
	}

	public List<String> getUrlConnectors() {
		synchronized (urlConnectors) {
			return new ArrayList<String>(urlConnectors);
		}
	}
}
