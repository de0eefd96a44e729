/*
 * Streams changed node readings from every bus over an open WebSocket. onOpen starts a
 * ThreadCommit thread that waits five seconds, then repeatedly walks buses 1 to GetBusAmount and
 * collects each node whose dataChange or stateChange flag is set. For every such node it writes
 * two parallel texts: meas holds channel values and states, and limit holds channel types and high
 * limits. Each text goes under "lines" in its own JSONObject header and is sent in batches of up
 * to 25 nodes per bus, with half-second pauses between sends. The outer-class fields hold the
 * working strings and iterator the thread fills, and StopCommit or a lost connection ends the
 * loop.
 */
package com.talderia.lm.entities;

import android.util.Log;

import com.talderia.lm.CHAttr;
import com.talderia.lm.CHStat;
import com.talderia.lm.CHType;
import com.talderia.lm.DeviceNode;
import com.talderia.lm.LMStat;
import com.talderia.lm.LoopCard;
import com.talderia.mcframe.MCFacade;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WebClient extends WebSocketClient {

	/**
	 * Working state of the commit thread for the bus and node being read; hasDevice marks that the
	 * current batch already carries its bus header.
	 */
	private Iterator<Map.Entry<Integer, DeviceNode>> it;
	private Map.Entry<Integer, DeviceNode> entry;
	private DeviceNode dn;
	/**
	 * Checked once per full pass over all buses, so the thread finishes its current pass before it
	 * stops.
	 */
	private boolean stopCommit = false;
	private LoopCard device;
	private boolean hasDevice = false;

	/**
	 * meas and limit are built as hand-written text with unquoted keys; each is stored as a plain
	 * string value under "lines".
	 */
	String poll = "";
	String meas = "";
	String limit = "";
	JSONObject jsonmea = new JSONObject();
	JSONObject jsonlimit = new JSONObject();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public WebClient(URI serverURI) {
	        super(serverURI);
	}
	
	/**
	 * Set only by the two-argument constructor; the other constructors leave them null.
	 */
	private URI uri;
	private Draft draft;
	
	public WebClient(URI serverUri, Draft draft) {
		super(serverUri, draft);	
		uri = serverUri;	
		this.draft = draft;
	}
	
	public WebClient( URI serverUri , Draft draft , Map<String,String> httpHeaders , int connecttimeout ) {
		super( serverUri, draft, httpHeaders, connecttimeout );
	}
	
	/**
	 * Only raises the flag; the running thread notices it at the start of its next pass.
	 */
	public void StopCommit(){
		stopCommit = true;
	}
	
	@Override
    public void onOpen(ServerHandshake handshakedata) {
		System.out.println( "opened connection" );
		// Each opened connection starts its own commit thread bound to this client and to these
		// shared fields.
		ThreadCommit tc = new ThreadCommit(this);
		tc.start();
    }

    @Override
    public void onMessage(String message) {
        System.out.println( "received: " + message );
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        System.out.println( "Connection closed by " + ( remote ? "remote peer" : "us" ) + ";" + reason );
    }

    @Override
    public void onError(Exception ex) {
    
    }
    
    
    private class ThreadCommit extends Thread{

    	public ThreadCommit(WebClient webClient) {
    		this.webClient = webClient;
    	}
		
		WebClient webClient;
		int j;
		/**
		 * Number of nodes in the current batch; at 25 the batch is flushed, and it is reset after
		 * each bus so batches never span buses.
		 */
		int count = 0;

		public void run(){
			try {
				// Initial delay before the first pass; an interrupt here is only logged and the
				// loop still starts.
				sleep(5000);
			} catch (InterruptedException e1) {
				Log.i("websocket","Thread Interrupted");
			}
			// The try sits inside this loop, so JSON, null-pointer and other exceptions abort only
			// the current pass; only WebsocketNotConnectedException also sets stopCommit.
			while(stopCommit == false){
			try {
				for(int i=1; i<=MCFacade.Instance().GetBusAmount(); i++){					
					// Header fields, including the timestamp, are rewritten for every bus and
					// overwrite the previous bus's values.
					jsonmea.put("id", MCFacade.Instance().GetSysCfgAttr("guid","value"));
					jsonmea.put("version", "1.0");
					jsonmea.put("series", "L200");
					jsonmea.put("type", "meas");
					jsonmea.put("timestamp", sdf.format(new Date()));
					jsonlimit.put("id", MCFacade.Instance().GetSysCfgAttr("guid","value"));
					jsonlimit.put("series", "L200");
					jsonlimit.put("type", "limit");
					jsonlimit.put("timestamp", sdf.format(new Date()));
					meas = "[";
					limit = "[";
					hasDevice = false;
				device = (LoopCard)MCFacade.Instance().GetDevice(i,i);
				// A bus with no device sends nothing.
				if(device == null) continue;
				it = device.getDeviceNodes().entrySet().iterator();
				while(it.hasNext()){
					entry = it.next();
					dn = entry.getValue();
					// dataChange is cleared as soon as the node is reported, while stateChange is
					// cleared only after its change flag is written below.
					if(dn.dataChange == false && dn.stateChange==false){
						continue;
					}
					dn.dataChange = false;


					// The bus header opens a devs array once per batch, carrying the node count
					// and the bus alarm and fault counts.
					if(hasDevice==false){
						hasDevice = true;
						meas += "{ln:"+i+",DevCountTotalBus:"+((LoopCard)MCFacade.Instance().GetDevice(i,i)).getDeviceNodes().size()+
								",DevCountAlarmBus:"+MCFacade.Instance().GetAlarmNum(i)+",DevCountFaultBus:"+MCFacade.Instance().GetFaultNum(i)+
								",devs:[";
						limit += "{ln:"+i+",DevCountTotalBus:"+((LoopCard)MCFacade.Instance().GetDevice(i,i)).getDeviceNodes().size()+
								",DevCountAlarmBus:"+MCFacade.Instance().GetAlarmNum(i)+",DevCountFaultBus:"+MCFacade.Instance().GetFaultNum(i)+
								",devs:[";
					}
						
					// Value keys are (address-1)*10+20736+k for k 0..9, so address 3 reads keys
					// 20756 to 20765; model is typeID shifted right by 8, so 1280 gives 5.
					count++;				
					
					// channel values: 10 parameter keys per node, starting at 20736
					meas += "{adr:"+dn.getAddress()+",model:"+(dn.getTypeID()>>8)+",rqc:"+dn.getMacAddr()+",opt1value:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*10+(20736+0)))+",opt2value:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*10+(20736+1)))+
								",opt3value:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*10+(20736+2)))+",opt4value:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*10+(20736+3)))+
								",opt5value:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*10+(20736+4)))+",opt6value:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*10+(20736+5)))+
								",opt7value:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*10+(20736+6)))+",opt8value:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*10+(20736+7)))+
								",opt9value:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*10+(20736+8)))+",opt10value:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*10+(20736+9)));
					
					// Node state code: 3 for ALARM, 2 for FAULT, 1 for anything else.
					if(dn.lmStat==LMStat.ALARM){
						meas += ",state:3";
				   	} else if(dn.lmStat==LMStat.FAULT){
				   		meas += ",state:2";
					} else {//default
						meas += ",state:1";
					}

					// Channels 1 to 10 are looked up by key; a missing channel throws a
					// NullPointerException that ends the pass.
					for(j=1;j<=10;j++){
						CHAttr ca = dn.getCHAttr().get(j);
						if(ca.chStat == CHStat.ALARM){
							meas += ",opt"+j+"state:3";
						} else if(ca.chStat == CHStat.SHORT){
							meas += ",opt"+j+"state:2";
						} else if(ca.chStat == CHStat.BREAK){
							meas += ",opt"+j+"state:1";
						} else{
							meas += ",opt"+j+"state:0";
						} 
					}
					
					// change:1 reports a state change once, after which the flag is cleared.
					if(dn.stateChange){
						meas += ",change:1},";
						dn.stateChange = false;
					} else{
						meas += ",change:0},";
					} 

					limit += "{adr:"+dn.getAddress()+",model:"+(dn.getTypeID()>>8)+",rqc:"+dn.getMacAddr();	

					// Channels of any other type emit no type field.
					for(j=1;j<=10;j++){
						CHAttr ca = dn.getCHAttr().get(j);
						if(ca.chType==CHType.LEAKAGE){
							limit += ",opt"+j+"type:1"; 
						} else if(ca.chType==CHType.CLOSE){
							limit += ",opt"+j+"type:0";
						} else if(ca.chType==CHType.TEMPERATURE){
							limit += ",opt"+j+"type:2";
						}
					}
					// high limits: 21 parameter keys per node, starting at 14347
					limit += ",opt1hilimit:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*21+(14347+0)))+",opt2hilimit:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*21+(14347+1)))+
							",opt3hilimit:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*21+(14347+2)))+",opt4hilimit:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*21+(14347+3)))+
							",opt5hilimit:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*21+(14347+4)))+",opt6hilimit:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*21+(14347+5)))+
							",opt7hilimit:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*21+(14347+6)))+",opt8hilimit:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*21+(14347+7)))+
							",opt9hilimit:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*21+(14347+8)))+",opt10hilimit:"+device.getMapParms().get(String.valueOf((dn.getAddress()-1)*21+(14347+9)));

					// High-limit keys step 21 per node, so address 3 reads 14389 to 14398; each
					// entry ends with a comma that the closing step trims.
					limit += "},";
					// At 25 nodes, the last comma is dropped, "]}" ends devs and the bus object,
					// and "]" ends the outer array, e.g. [{ln:1,...,devs:[{adr:3,...}]}].
					if(count>24){
						if(hasDevice){
							if(meas.length()>1)
								meas = meas.substring(0, meas.length()-1);
							meas += "]}";
							if(limit.length()>1)
								limit = limit.substring(0, limit.length()-1);
							limit += "]}";
						}
						
						if(meas.length()>1)
							meas += "]";
						if(limit.length()>1)
							limit += "]";
						Log.i("fasf", count+",,,,"+meas);
						count=0;
						// Sends meas, then limit; after the reset the next changed node writes the
						// bus header again.
						if(hasDevice){
						jsonmea.put("lines", meas);
						jsonlimit.put("lines", limit);
						webClient.send(jsonmea.toString());
						Thread.sleep(500);
						webClient.send(jsonlimit.toString());
						}
						Thread.sleep(500);
						meas = "[";
						limit = "[";
						hasDevice = false;
						}
					}
					// Final flush for this bus, closing whatever the batch step left open.
					count=0;
					
					if(hasDevice){
						if(meas.length()>1)
							meas = meas.substring(0, meas.length()-1);
						meas += "]}";
						if(limit.length()>1)
							limit = limit.substring(0, limit.length()-1);
						limit += "]}";
					}
					if(meas.length()>1)
						meas += "]";
					if(limit.length()>1)
						limit += "]";
					// This flush sends limit before meas; if no node changed, meas is still "["
					// and nothing is sent.
					if(hasDevice){
						Log.i("webclient", "send");
						jsonlimit.put("lines", limit);
						jsonmea.put("lines", meas);
						webClient.send(jsonlimit.toString());
						Thread.sleep(500);
						webClient.send(jsonmea.toString());
					}
				}
			} catch(WebsocketNotConnectedException e){
			// Ends the loop, since every later send would fail the same way.
			stopCommit = true;
			Log.i("websocket","lost Connection");
		} catch (InterruptedException e) {
			Log.i("websocket","Thread Interrupted");
		} catch (JSONException e) {
			Log.i("websocket","json Exception");
		}
		catch(java.lang.NullPointerException e){
			Log.i("websocket","NullPointerException");
		}
		catch (Exception e){
			
		}
		} 
		
		}
    	
    }
}
