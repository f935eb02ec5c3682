package com.obmevik.netty;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * The one TCP connection to the dispatch server. Every received buffer goes to the listener as it
 * came off the socket; no framing is done here.
 */
public class Client {
	private static Client instance;

	private ClientBootstrap bootstrap;
	private Channel channel;
	private String host;
	private int port;
	private ClientEventListener listener;

	public static synchronized Client getInstance() {
		if (instance == null) instance = new Client();
		return instance;
	}

	public synchronized void initialize(String host, int port, long timeoutMs, ClientEventListener listener) {
		this.host = host;
		this.port = port;
		this.listener = listener;
		if (bootstrap == null) {
			bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
					Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
			bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
				public ChannelPipeline getPipeline() {
					return Channels.pipeline(new SimpleChannelUpstreamHandler() {
						@Override
						public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
							Client.this.listener.onMessageReceived((ChannelBuffer) e.getMessage());
						}

						@Override
						public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
							e.getChannel().close();
						}
					});
				}
			});
			bootstrap.setOption("tcpNoDelay", true);
		}
		bootstrap.setOption("connectTimeoutMillis", (int) timeoutMs);
	}

	/**
	 * Connects unless already connected. After a failed try each of the retries first calls
	 * onRetryConnection, waits delayMs and tries again; when all have failed onConnectionFailure
	 * is called and false returned.
	 */
	public synchronized boolean connect(int retries, long delayMs) {
		if (channel != null && channel.isConnected()) return true;

		for (int i = 0; i <= retries; i++) {
			if (i > 0) {
				listener.onRetryConnection();
				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException e) {
				}
			}
			ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port)).awaitUninterruptibly();
			if (future.isSuccess()) {
				channel = future.getChannel();
				return true;
			}
		}
		listener.onConnectionFailure();
		return false;
	}

	public synchronized void send(ChannelBuffer buffer) {
		if (channel != null && channel.isConnected()) channel.write(buffer);
	}

	public synchronized void disconnect() {
		if (channel != null) {
			channel.close().awaitUninterruptibly();
			channel = null;
		}
	}

	/** The next connect goes to the new address; a live connection to the old one is closed. */
	public synchronized void changeHost(String host, int port) {
		this.host = host;
		this.port = port;
		disconnect();
	}
}
