/*
 * Bridges the loop-card devices held by MCFacade and a CoAP endpoint in both directions. UpLoad
 * starts a background thread that keeps scanning every bus, turns each changed device node into a
 * JSON status record read from the card's parameter map, and posts the records in batches of up to
 * ten. Observe registers a CoAP observation whose notifications carry setting commands, and each
 * one is written back to the matching loop card through SetState and SetParams while monitoring is
 * suspended. Both directions share one CoapClient built from the constructor's URL, and they
 * compute parameter-map keys with the same address arithmetic.
 */
package com.talderia.lm.entities;

import android.database.Cursor;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talderia.lm.CHAttr;
import com.talderia.lm.CHStat;
import com.talderia.lm.CHType;
import com.talderia.lm.DeviceNode;
import com.talderia.lm.LMStat;
import com.talderia.lm.LoopCard;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.support.Algorithm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapHandler;
import org.eclipse.californium.core.CoapObserveRelation;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.MediaTypeRegistry;

public class AndroidCoap {

	/**
	 * The single client for the constructor's URL, used both by the upload thread's posts and by
	 * the observe relation.
	 */
	private CoapClient client;

	private CoapHandler ch;

	public AndroidCoap(String url) {
		System.out.println(url);
		client = new CoapClient(url);
	}

	/**
	 * Loop condition of the upload thread, which keeps scanning until this becomes true.
	 */
	private boolean exit=false;
	/**
	 * Returns as soon as the thread is started; each call starts another scanner that shares the
	 * same client and exit flag.
	 */
	public void UpLoad() {
		try {
			
			Thread run=new Thread() {
				
				private Iterator<Map.Entry<Integer, DeviceNode>> it;
				private LoopCard device;
				private DeviceNode dn;
				private Map.Entry<Integer,DeviceNode> entry;
				private JSONObject jsonResult = new JSONObject();
				// jsons and count hold the pending batch between nodes; the batch is flushed at
				// ten records or at the end of each bus.
				private JSONArray jsons = new JSONArray();
				private int count = 0;
				@Override
				public void run() {
					
					while(!exit){
						try{
							// Bus numbers run from 1 to GetBusAmount inclusive, and the bus number
							// is passed as both arguments of GetDevice.
							for(int i=1; i<=MCFacade.Instance().GetBusAmount(); i++){
							
								device = (LoopCard)MCFacade.Instance().GetDevice(i, i);
								if (device == null) {
									continue;
								}
								it = device.getDeviceNodes().entrySet().iterator();
								while (it.hasNext()) {
									entry=it.next();
									dn=entry.getValue();
									// Only nodes whose data or state changed are reported; both
									// flags are reset here, so a node is sent once per change.
									if ((dn.dataChange == false)
											&& (dn.stateChange == false)) {
										continue;
									}
									dn.dataChange = false;
									dn.stateChange = false;
									JSONObject jsontemp = new JSONObject();
									// DevS codes are alarm 3, fault 2 and normal 1; any other
									// LMStat leaves DevS out of the record.
									if (dn.lmStat == LMStat.ALARM) {
										jsontemp.put("DevS", 3);
									} else if (dn.lmStat == LMStat.FAULT) {
										jsontemp.put("DevS", 2);
									}
									else if (dn.lmStat == LMStat.NORMAL) {
										jsontemp.put("DevS", 1);
									}
									int[] ot = new int[10];
									int[] e = new int[10];
									int[] hl = new int[10];
									int[] s = new int[10];
									int[] v = new int[10];
									int[] av =new int[10];
									// Channels are 1-based in getCHAttr and 0-based in the
									// ten-element arrays.
									for (int j = 1; j <= 10; j++) {
										CHAttr chAttr=dn.getCHAttr().get(j);
										if (chAttr.chType==CHType.LEAKAGE) {
											ot[j - 1] = 1;
										} else if (chAttr.chType==CHType.TEMPERATURE) {
											ot[j - 1] = 2;
										} else if (chAttr.chType==CHType.CLOSE) {
											ot[j - 1] = 0;
										}
										if (chAttr.chStat==CHStat.NORMAL) {
											s[j - 1] = 0;
										} else if (chAttr.chStat==CHStat.BREAK) {
											s[j - 1] = 1;
										} else if (chAttr.chStat==CHStat.SHORT) {
											s[j - 1] = 2;
										} else if (chAttr.chStat==CHStat.ALARM) {
											s[j - 1] = 3;
										}
										// parameter map keys are register addresses offset by the node address
										e[j - 1] = (device
												.getMapParms()
												.get(new Integer(
														25856 + dn.getAddress()
																- 1).toString())
												& (int) Math
														.pow(2, (j - 1) % 32)) == 0 ? 0 : 1;
										
										// HL reads the node's 21-word block starting at 14336,
										// where channel j sits at offset 10 + j; address 2,
										// channel 1 gives key 14336 + 21 + 11 = 14368. The E bit
										// above tests bit j - 1 of the word at key 25856 + address
										// - 1, so address 3, channel 4 tests value 8 of key 25858.
										hl[j - 1] = device
												.getMapParms()
												.get(new Integer(
														14336
																+ (dn.getAddress() - 1) * 21
																+ 10 + j)
														.toString());
										// V and AV use ten consecutive keys per node, starting at
										// 20736 and 23296. A key missing from the map makes the
										// unboxing throw, which abandons the current pass through
										// the outer catch.
										v[j - 1] = device.getMapParms().get(
												new Integer(20736 + (dn.getAddress() - 1) * 10 + j - 1).toString());
										av[j - 1] = device.getMapParms().get(
												new Integer(23296 + (dn.getAddress() - 1) * 10 + j - 1).toString());
									}
									// Firmware version word at key 256 + address - 1.
									int version =device
												.getMapParms()
												.get(new Integer(
														256
																+ dn.getAddress()
																- 1).toString());
									// DevT keeps only the high byte of the type ID, so 0x1203
									// gives 18.
									jsontemp.put("DevT", dn.getTypeID() >> 8);
									// The version is shown as high byte, a dot, then low byte, so
									// 515 gives "2.3".
									jsontemp.put("Ver", new StringBuilder(String.valueOf(version/256)).append(".").append(version%256).toString());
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
									jsons.add(jsontemp);
									count++;
									// The message text is captured before jsons is cleared, so
									// refilling jsonResult and jsons for the next batch does not
									// change what was posted. The post is asynchronous, and onLoad
									// only prints the reply.
									if (count > 9) {
										count = 0;
										jsonResult.put("CommandType", "RealTimeStatus");
										jsonResult.put("CommandCount", 1);
										jsonResult.put("Content",jsons);
										final String message = jsonResult.toString();
										jsons.clear();
										client.post(new CoapHandler(){

											@Override
											public void onLoad(CoapResponse response) {
												System.out.println(response.getResponseText());
											}

											@Override
											public void onError() {
												
											}
											
										}, message, MediaTypeRegistry.APPLICATION_JSON);
									}
								}
								// Flushes any remainder after each bus, so a batch only ever holds
								// nodes from one bus.
								if (count > 0) {
									count = 0;
									jsonResult.put("CommandType", "RealTimeStatus");
									jsonResult.put("CommandCount", 1);
									jsonResult.put("Content",jsons);
									final String message = jsonResult.toString();
									jsons.clear();
									Log.i("message", message);
									client.post(new CoapHandler(){

										@Override
										public void onLoad(CoapResponse response) {
											System.out.println(response.getResponseText());
										}

										@Override
										public void onError() {
											
										}
										
									}, message, MediaTypeRegistry.APPLICATION_JSON);
								}
							}
							
							
							
						}catch(Exception e){
							// After any exception the while loop starts the scan again from bus 1.
							e.printStackTrace();
						}
						
						
					}
				}
			};
			run.start();
				
		} catch (Exception e) {

			System.out.println("fsaf");
		}
	}
	
	private CoapObserveRelation cor;
	/**
	 * Registers an observation on the client's URL; every notification runs the handler below.
	 */
	public void Observe(){
		ch=new CoapHandler(){

			@Override
			public void onLoad(CoapResponse response) {
				System.out.println(response.getResponseText());
				System.out.println(String.valueOf(System.currentTimeMillis()));
				// Monitoring stays suspended for the whole handling. It is resumed after the try
				// block, so it resumes even when parsing or a device write throws.
				MCFacade.Instance().MonitorSuspend();
				try{
					com.alibaba.fastjson.JSONObject json = JSON.parseObject(response.getResponseText());
					String commandType=json.getString("CommandType");
					// Devices change only for CommandType Setting with ProductType L200 and
					// SettingType Parameter; other messages are parsed and ignored. A missing key
					// yields null, and the following equals throws into the catch.
					if(commandType.equals("Setting")){
						JSONObject jsonContent = JSON.parseObject(json.getString("Content"));
						if(jsonContent.getString("ProductType").equals("L200")){
							if(jsonContent.getString("SettingType").equals("Parameter")){
								JSONArray jsonArray=JSONArray.parseArray(jsonContent.getString("Data"));
								for(int i=0; i<jsonArray.size(); i++){
									JSONObject jsontemp = jsonArray.getJSONObject(i);
									// RQC is looked up as an integer. The first matching row
									// supplies the bus and address, and entries with no row are
									// skipped.
									Cursor c = PhyDevices.pd.ResearchDev2(Integer.parseInt(jsontemp.getString("RQC")));
									if(c.moveToNext()){
										int busno = c.getInt(c.getColumnIndex("BusNo"));
										int address = c.getInt(c
												.getColumnIndex("Address"));
										LoopCard dev = (LoopCard) MCFacade.Instance()
												.GetDevice(busno, busno);
										// The node's current enable word, read from the same key
										// as the E bits that UpLoad reports.
										int state = dev.getMapParms().get(
												new Integer(25856 + address - 1)
														.toString());
										List<String> values = new ArrayList<String>();
										List<String> stateValues = new ArrayList<String>();
										// An E entry of 1 sets bit j, 0 clears it, and any other
										// value keeps the bit; state 5 with E [0,1] becomes 6. The
										// whole word is then written back once as a hex string.
										if (jsontemp.containsKey("E")) {
											for (int j = 0; j < jsontemp.getJSONArray("E").size(); j++) {
												if (jsontemp.getJSONArray("E").getIntValue(j) == 1) {
													state |= 1 << j;
												} else if (jsontemp.getJSONArray("E")
														.getIntValue(j) == 0) {
													state &= ~(1 << j);
												}
											}
											stateValues
													.add(Algorithm
															.WordToHexString(state));
											dev.SetState(stateValues,address);
										}
										if (jsontemp.containsKey("HI")) {
											for (int j = 0; j < jsontemp.getJSONArray(
													"HI").size(); j++) {

												// A value of -1 keeps the present value, re-read
												// from the key that UpLoad sends as HL for channel j
												// + 1. Every position yields one entry, so values
												// stays aligned with the channels.
												if (jsontemp.getJSONArray("HI")
														.getIntValue(j) != -1) {
													values.add(Algorithm
															.WordToHexString(jsontemp
																	.getJSONArray("HI")
																	.getIntValue(j)));
												} else {
													values.add(Algorithm
															.WordToHexString(dev
																	.getMapParms()
																	.get(new Integer(
																			14336
																					+ (address - 1)
																					* 21
																					+ 10
																					+ 1
																					+ j)
																					.toString())));
												}
											}
											dev.SetParams(values,address);
										}
									}
									c.close();
								}
								
							} else if(jsonContent.getString("SettingType").equals("Position")){
								
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				MCFacade.Instance().MonitorResume();
			}

			@Override
			public void onError() {
				
			}
			
		};
		cor = client.observe(ch);
	}
}
