package org.ow2.jasmine.agent.common.discovery;

import java.util.List;

/**
 * A service that finds the applications of one type on this machine.
 */
public interface ApplicationDiscoveryService {
	List<Application> discoverApplications();

	String getType();
}
