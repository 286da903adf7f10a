/*
 * Stand-in for the channel type of the JOnAS discovery service, which no registry may give us:
 * it only names the service that owns a channel.
 */
package org.ow2.jonas.discovery.jgroups.utils;

public interface IDiscoveryChannel {
}
