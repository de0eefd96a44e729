package com.talderia.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the V160 monitoring platform (a server): a WebSocket server on 127.0.0.1:80 that accepts
 * /V160/v160websocket?<guid>&L200 and keeps the paths connected and the messages received.
 */
public class V160Platform extends WebSocketServer {

	public final List<String> paths = new CopyOnWriteArrayList<>();
	public final List<String> received = new CopyOnWriteArrayList<>();

	public V160Platform() {
		super(new InetSocketAddress("127.0.0.1", 80));
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		if (handshake.getResourceDescriptor().startsWith("/V160/v160websocket?"))
			paths.add(handshake.getResourceDescriptor());
		else
			conn.close(1008);
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		received.add(message);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
	}
}
