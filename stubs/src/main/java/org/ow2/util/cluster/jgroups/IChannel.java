/*
 * Stand-in for the channel interface of the maker's cluster library, which no registry may give
 * us: the channel calls that the project makes.
 */
package org.ow2.util.cluster.jgroups;

import org.jgroups.Address;
import org.jgroups.ChannelException;
import org.jgroups.ChannelListener;
import org.jgroups.Receiver;

public interface IChannel {
	void setOpt(int option, Object value);

	void addChannelListener(ChannelListener listener);

	void connect(String groupName) throws ChannelException;

	Address getLocalAddress();

	void setReceiver(Receiver receiver);

	/**
	 * Sends the bytes to dst, or to the whole group when dst is null.
	 */
	void send(Address dst, Address src, byte[] buffer) throws ChannelException;

	void close();
}
