package org.ow2.jasmine.agent.remote;

/**
 * Base class of the services that the agent offers.
 */
public abstract class RemoteService {
}
