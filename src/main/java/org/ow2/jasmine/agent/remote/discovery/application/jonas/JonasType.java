package org.ow2.jasmine.agent.remote.discovery.application.jonas;

/**
 * The kinds of JOnAS installation that the discovery tells apart.
 */
public enum JonasType {
	JONAS_BASE, JONAS_ROOT, JONAS_ROOT_AND_BASE, MICRO_JONAS
}
