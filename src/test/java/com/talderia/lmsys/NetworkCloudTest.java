package com.talderia.lmsys;

import static org.junit.Assert.assertTrue;

import com.talderia.stubs.UsbBoard;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Cloud upload with hostid set: the panel publishes each node's real-time status to the broker (mosquitto). */
@RunWith(RobolectricTestRunner.class)
public class NetworkCloudTest {

	@Test
	public void publishesRealTimeStatusOfRegisteredNode() throws Exception {
		// The MQTT callback adds from the client's thread while the test thread reads, hence a
		// copy-on-write list.
		List<String> got = new CopyOnWriteArrayList<>();
		MqttClient sub = new MqttClient("tcp://127.0.0.1:1883", "test-sub", new MemoryPersistence());
		sub.connect();
		// Subscribed before the panel starts, so no early publish is missed.
		sub.subscribe("LM000001", (t, m) -> got.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
		MainActivity main = Panel.Start("hostid", "LM000001");
		UsbBoard.Set(1, 0x6500, 2); // node 1: channel 2 enabled
		Panel.Register(main, 1, 1, 10010001, 0x2800);
		// At most 40 half-second steps (20 s), stopping at the first message.
		for (int i = 0; i < 40 && got.isEmpty(); i++)
			Panel.Run(0.5);
		assertTrue(got.stream().anyMatch(m -> m.contains("\"CommandType\":\"RealTimeStatus\"") && m.contains("\"RQC\":10010001")));
		// Later messages carry the board-set state, so this waits up to 20 s more.
		assertTrue(Panel.Until(() -> got.stream().anyMatch(m -> m.contains("\"E\":[0,1,0,0,")), 20));
	}
}
