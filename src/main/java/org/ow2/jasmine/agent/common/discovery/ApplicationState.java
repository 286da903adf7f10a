/*
 * Lifecycle states an application can report; UNKNOWN is the default.
 */
package org.ow2.jasmine.agent.common.discovery;

public enum ApplicationState {
	UNKNOWN, RUNNING, MAYBE_RUNNING, STOPPED
}
