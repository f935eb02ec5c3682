package com.obmevik.netty;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Callbacks of Client. They run on Client's connecting or I/O threads, never on a Looper.
 */
public interface ClientEventListener {
	public void onRetryConnection();
	public void onConnectionFailure();
	public void onMessageReceived(ChannelBuffer response);
}
