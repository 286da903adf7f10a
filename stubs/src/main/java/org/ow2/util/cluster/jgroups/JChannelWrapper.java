/*
 * Stand-in for the channel wrapper of the maker's cluster library, which no registry may give
 * us: each call handed on to a JGroups JChannel.
 */
package org.ow2.util.cluster.jgroups;

import org.jgroups.Address;
import org.jgroups.ChannelException;
import org.jgroups.ChannelListener;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.Receiver;

public class JChannelWrapper implements IChannel {
	private JChannel channel;

	public JChannelWrapper(String protocolStack) throws ChannelException {
		channel = new JChannel(protocolStack);
	}

	public void setOpt(int option, Object value) {
		channel.setOpt(option, value);
	}

	public void addChannelListener(ChannelListener listener) {
		channel.addChannelListener(listener);
	}

	public void connect(String groupName) throws ChannelException {
		channel.connect(groupName);
	}

	public Address getLocalAddress() {
		return channel.getLocalAddress();
	}

	public void setReceiver(Receiver receiver) {
		channel.setReceiver(receiver);
	}

	public void send(Address dst, Address src, byte[] buffer) throws ChannelException {
		channel.send(new Message(dst, src, buffer));
	}

	public void close() {
		channel.close();
	}
}
