package com.talderia.lmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;

import com.talderia.lm.LoopCard;
import com.talderia.lm.entities.Positions;
import com.talderia.mcframe.MCFacade;
import com.talderia.stubs.ConfigTool;
import com.talderia.stubs.V160Platform;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The licensed panel with the shipped network settings (ip 127.0.0.1, hostid NULL). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	/**
	 * Reads the dialog's text through the Robolectric shadow, as AlertDialog itself exposes no
	 * getter.
	 */
	private static String Message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void syncsWithToolUploadsToV160AndNotToCloud() throws Exception {
		List<String> cloud = new CopyOnWriteArrayList<>();
		MqttClient sub = new MqttClient("tcp://127.0.0.1:1883", "test-sub", new MemoryPersistence());
		sub.connect();
		// The "#" wildcard matches every topic, so any publish at all is recorded, by topic only.
		sub.subscribe("#", (t, m) -> cloud.add(t));
		V160Platform v160 = new V160Platform();
		v160.start();
		MainActivity main = Panel.Start();
		Panel.Register(main, 1, 1, 10010001, 0x2800);
		// Waits for more than one message. The result is not asserted; the checks below fail if
		// too few arrived.
		Panel.Until(() -> v160.received.size() > 1, 15);

		// V160: the panel connects with its guid and sends the node's measurement and limit messages
		String guid = MCFacade.Instance().GetSysCfgAttr("guid", "value");
		// The guid read back from the system config must appear in the query together with
		// "&L200".
		assertTrue(v160.paths.contains("/V160/v160websocket?" + guid + "&L200"));
		assertTrue(v160.received.stream().anyMatch(m -> m.contains("\"type\":\"meas\"") && m.contains("rqc:10010001")));
		assertTrue(v160.received.stream().anyMatch(m -> m.contains("\"type\":\"limit\"") && m.contains("rqc:10010001")));

		// sync: the tool connects, the panel asks, 确定 sends "start"; a broken batch and a broken record are skipped, the rest saved
		ConfigTool tool = new ConfigTool("not json", "{\"list\":[{},{\"door_name\":\"东门\",\"door_no\":\"3\",\"group_name\":\"一楼\","
				+ "\"device_no\":\"10010001\",\"group_no\":\"2\",\"cust_no\":\"C1\",\"project_no\":\"P1\",\"project_name\":\"大楼\","
				+ "\"device_name\":\"门1\",\"device_style\":\"S\",\"device_type\":\"T\",\"status\":\"0\",\"record_at\":\"2024-01-01 00:00:00.000\"}]}");
		// The tool's connection has to be open before the panel shows its question.
		assertTrue(tool.connectBlocking());
		Panel.Until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否开始同步", Message(ask));
		// The positive button is 确定, which makes the panel send "start".
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Panel.Until(() -> tool.received.contains("end"), 20);
		// One more second lets the final 同步结束 dialog appear after "end".
		Panel.Run(1);
		assertEquals("同步结束", Message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals("start", tool.received.get(0));
		// The tool holds two batches, "not json" and a list with an empty record plus one full
		// record. The panel still asks for more after the unparsable one.
		assertTrue(tool.received.contains("continue"));
		assertTrue(tool.received.stream().anyMatch(m -> m.startsWith("[") && m.contains("\"device_no\":\"10010001\"") && m.contains("东门")));
		assertEquals("end", tool.received.get(tool.received.size() - 1));
		// The record is looked up by its device_no, 10010001, the MAC given to Register.
		Cursor c = Positions.p.ResearchPosition(10010001);
		assertTrue(c.moveToNext());
		assertEquals("一楼", c.getString(c.getColumnIndex("GroupDesc")));
		// The position joins group_name and door_name: "一楼" + "东门" = "一楼东门".
		assertEquals("一楼东门", ((LoopCard) MCFacade.Instance().GetDevice(1, 1)).getDeviceNodes().get(1).getPosition());
		// The record's project_no, P1, ends up as the projectno attribute.
		assertEquals("P1", MCFacade.Instance().GetSysCfgAttr("projectno", "value"));

		// hostid NULL: nothing reached the broker
		assertEquals("[]", cloud.toString());
	}
}
