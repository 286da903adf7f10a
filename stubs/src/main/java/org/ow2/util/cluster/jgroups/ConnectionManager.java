/*
 * Stand-in for the connection manager of the maker's cluster library, which no registry may give
 * us: a JGroups channel listener that logs the life of the channel. Reconnecting is left to the
 * channel's own AUTO_RECONNECT option.
 */
package org.ow2.util.cluster.jgroups;

import org.jgroups.Address;
import org.jgroups.Channel;
import org.jgroups.ChannelListener;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

public class ConnectionManager implements ChannelListener {
	private Log logger;
	private int reconnectionTimeout;

	/**
	 * The class names the service whose channel this is; its log receives the messages.
	 */
	public ConnectionManager(int reconnectionTimeout, IChannel channel, Class<?> service) {
		this.reconnectionTimeout = reconnectionTimeout;
		this.logger = LogFactory.getLog(service);
	}

	public void channelConnected(Channel channel) {
		logger.info("Channel connected to the group {0}", channel.getClusterName());
	}

	public void channelDisconnected(Channel channel) {
		logger.info("Channel disconnected from the group {0}", channel.getClusterName());
	}

	public void channelClosed(Channel channel) {
		logger.info("Channel closed");
	}

	public void channelShunned() {
		logger.warn("Channel shunned, it reconnects within {0} ms", reconnectionTimeout);
	}

	public void channelReconnected(Address address) {
		logger.info("Channel reconnected as {0}", address);
	}
}
