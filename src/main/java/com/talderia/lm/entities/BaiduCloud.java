/*
 * Publishes the live state of every node on every loaded bus to an MQTT broker on port 1883.
 * Connect reads the broker host from the "ip" config value and the "hostid" value, which serves as
 * both client ID and topic, and starts a non-blocking connect. Upload must follow, because its
 * thread uses the client that Connect created. Every 5 seconds that thread either reconnects or
 * calls UpLoadAll, which turns each node into JSON through NodeStatus and publishes the result in
 * batches through Send. All state lives in the single instance handed out by getBaiduCloud.
 */
package com.talderia.lm.entities;

import android.os.Handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talderia.lm.CHAttr;
import com.talderia.lm.CHStat;
import com.talderia.lm.CHType;
import com.talderia.lm.DeviceNode;
import com.talderia.lm.LMStat;
import com.talderia.lm.LoopCard;
import com.talderia.mcframe.MCFacade;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * 云平台上传
 * MQTT连接到ip设置的1883端口，客户端ID和主题均为主机ID(hostid)，
 * 每5秒发布一次全部节点的实时状态(RealTimeStatus，每条最多10个节点)
 */
public class BaiduCloud {

	private static BaiduCloud bc;

	private Handler handler;

	private MqttAsyncClient client;

	/**
	 * The same options object is used for the first connect and for every reconnect in the upload
	 * thread.
	 */
	private MqttConnectOptions options = new MqttConnectOptions();

	private String topic;

	/**
	 * Creates the shared instance on first use; synchronized so that two threads calling at once
	 * get the same object.
	 */
	public static synchronized BaiduCloud getBaiduCloud() {
		if (bc == null) {
			bc = new BaiduCloud();
		}
		return bc;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 连接服务器，不阻塞调用线程
	 */
	public void Connect() {
		topic = MCFacade.Instance().GetSysCfgAttr("hostid", "value");
		try {
			client = new MqttAsyncClient("tcp://" + MCFacade.Instance().GetSysCfgAttr("ip", "value") + ":1883",
					topic, new MemoryPersistence());
			client.connect(options);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 启动上传线程，断开时重新连接
	 */
	public void Upload() {
		Thread run = new Thread() {
			public void run() {
				// No flag stops this loop. Any exception, including a failed reconnect or publish,
				// is printed, and the next pass starts after another 5 s sleep.
				while (true) {
					try {
						Thread.sleep(5000);
						if (client.isConnected()) {
							UpLoadAll();
						} else {
							client.connect(options);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		run.start();
	}

	private void UpLoadAll() throws MqttException {
		// Buses are numbered from 1. The card for bus i is fetched as GetDevice(i, i), and a bus
		// with no loaded card is skipped.
		for (int i = 1; i <= MCFacade.Instance().GetBusAmount(); i++) {
			LoopCard device = (LoopCard) MCFacade.Instance().GetDevice(i, i);
			if (device == null) {
				continue;
			}
			JSONArray jsons = new JSONArray();
			Iterator<DeviceNode> it = device.getDeviceNodes().values().iterator();
			while (it.hasNext()) {
				jsons.add(NodeStatus(device, it.next()));
				// Batches of ten: once the array reaches 10 it is published and a new one is
				// started, so 23 nodes go out as 10, 10 and 3. The remainder is sent below, and a
				// bus with no nodes sends nothing.
				if (jsons.size() > 9) {
					Send(jsons);
					jsons = new JSONArray();
				}
			}
			if (jsons.size() > 0) {
				Send(jsons);
			}
		}
	}

	private void Send(JSONArray jsons) throws MqttException {
		JSONObject jsonResult = new JSONObject();
		jsonResult.put("CommandType", "RealTimeStatus");
		jsonResult.put("CommandCount", 1);
		jsonResult.put("Content", jsons);
		// Published with QoS 0 and not retained. Each publish waits up to 5000 ms for completion
		// before the next batch is built.
		client.publish(topic, jsonResult.toString().getBytes(StandardCharsets.UTF_8), 0, false).waitForCompletion(5000);
	}

	/**
	 * 节点实时状态，内容同AndroidCoap.UpLoad
	 */
	private JSONObject NodeStatus(LoopCard device, DeviceNode dn) {
		JSONObject jsontemp = new JSONObject();
		// DevS is 3, 2 or 1 for alarm, fault or normal; any other state leaves the key out.
		if (dn.lmStat == LMStat.ALARM) {
			jsontemp.put("DevS", 3);
		} else if (dn.lmStat == LMStat.FAULT) {
			jsontemp.put("DevS", 2);
		} else if (dn.lmStat == LMStat.NORMAL) {
			jsontemp.put("DevS", 1);
		}
		int[] ot = new int[10];
		int[] e = new int[10];
		int[] hl = new int[10];
		int[] s = new int[10];
		int[] v = new int[10];
		int[] av = new int[10];
		// Reads channels 1 to 10 from getCHAttr() keys 1..10 and stores each at index j-1. A
		// channel type other than the three listed leaves OT at 0, and an unmatched status leaves
		// S at 0.
		for (int j = 1; j <= 10; j++) {
			CHAttr chAttr = dn.getCHAttr().get(j);
			if (chAttr.chType == CHType.LEAKAGE) {
				ot[j - 1] = 1;
			} else if (chAttr.chType == CHType.TEMPERATURE) {
				ot[j - 1] = 2;
			} else if (chAttr.chType == CHType.CLOSE) {
				ot[j - 1] = 0;
			}
			if (chAttr.chStat == CHStat.NORMAL) {
				s[j - 1] = 0;
			} else if (chAttr.chStat == CHStat.BREAK) {
				s[j - 1] = 1;
			} else if (chAttr.chStat == CHStat.SHORT) {
				s[j - 1] = 2;
			} else if (chAttr.chStat == CHStat.ALARM) {
				s[j - 1] = 3;
			}
			// E is bit j-1 of the word at key 25856 + address - 1. The other arrays read one key
			// per channel: for address 3 and channel 2, HL comes from 14336 + 2*21 + 10 + 2 =
			// 14390 and V from 20736 + 20 + 1 = 20757.
			e[j - 1] = (device.getMapParms().get(String.valueOf(25856 + dn.getAddress() - 1)) & (1 << (j - 1))) == 0 ? 0 : 1;
			hl[j - 1] = device.getMapParms().get(String.valueOf(14336 + (dn.getAddress() - 1) * 21 + 10 + j));
			v[j - 1] = device.getMapParms().get(String.valueOf(20736 + (dn.getAddress() - 1) * 10 + j - 1));
			av[j - 1] = device.getMapParms().get(String.valueOf(23296 + (dn.getAddress() - 1) * 10 + j - 1));
		}
		int version = device.getMapParms().get(String.valueOf(256 + dn.getAddress() - 1));
		// DevT is the high byte of the type ID. Ver splits the version word into its high and low
		// byte, so 0x0105 (261) gives "1.5".
		jsontemp.put("DevT", dn.getTypeID() >> 8);
		jsontemp.put("Ver", version / 256 + "." + version % 256);
		jsontemp.put("RQC", dn.getMacAddr());
		jsontemp.put("GroupNo", dn.getGroupNo());
		jsontemp.put("GroupDesc", dn.getGroupDesc());
		jsontemp.put("DeviceNo", dn.getDeviceNo());
		jsontemp.put("DeviceDesc", dn.getDeviceDesc());
		jsontemp.put("E", e);
		jsontemp.put("OT", ot);
		jsontemp.put("HL", hl);
		jsontemp.put("S", s);
		jsontemp.put("V", v);
		jsontemp.put("AV", av);
		return jsontemp;
	}
}
