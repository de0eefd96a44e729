package com.talderia.stubs;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the configuration tool (a PC program): connects to the panel's WebServer on ws://127.0.0.1:8081,
 * answers the panel's "start" with its {"list":[...]} batches (each waits up to 3 s for "continue"), sends "end",
 * then keeps the positions the panel sends back, answering "continue", until the panel's "end".
 */
public class ConfigTool extends WebSocketClient {

	public final List<String> received = new CopyOnWriteArrayList<>();
	private final String[] batches;
	private final Semaphore cont = new Semaphore(0);

	public ConfigTool(String... batches) throws Exception {
		super(new URI("ws://127.0.0.1:8081"), new Draft_17());
		this.batches = batches;
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
	}

	@Override
	public void onMessage(String message) {
		received.add(message);
		if (message.equals("start")) {
			new Thread(() -> {
				try {
					for (String b : batches) {
						send(b);
						cont.tryAcquire(3, TimeUnit.SECONDS);
					}
					send("end");
				} catch (Exception e) {
				}
			}).start();
		} else if (message.equals("continue")) {
			cont.release();
		} else if (message.startsWith("[")) {
			send("continue");
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
	}

	@Override
	public void onError(Exception ex) {
	}
}
