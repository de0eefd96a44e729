/*
 * Runs a WebSocket server that swaps position records with one connected client in a step-by-step
 * exchange. synchronize clears the per-group counts and sends "start". The client then sends JSON
 * lists, and onMessage merges each list into the stored positions and the in-memory loop-card
 * nodes, then answers "continue". When the client sends "end", Commit starts a thread that uploads
 * every stored position in batches. After each batch it waits on the shared lock object until the
 * client sends "continue" or the connection closes. The handler gets message 0 when a client
 * connects and message 1 when the upload ends.
 */
package com.talderia.lm.entities;

import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.talderia.lm.LoopCard;
import com.talderia.mcframe.MCFacade;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer extends WebSocketServer {

	/**
	 * Receives message 0 in onOpen and message 1 after an upload. It must be set before a client
	 * connects, or onOpen fails.
	 */
	private Handler handler;
	/**
	 * Only the most recent connection is kept. Replies, synchronize and the upload thread all use
	 * it.
	 */
	private WebSocket ws;
	/**
	 * Lock that the upload thread waits on after each send. onClose and a "continue" message
	 * notify it.
	 */
	private Object object=new Object();
	private boolean timeOut=false;
	/**
	 * Format of the record_at and EditTime strings, with milliseconds. UpdateDB compares times by
	 * parsing with it.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Maps a group number to the number of positions counted in that group during the current
	 * sync. It is cleared by synchronize and filled lazily from the database.
	 */
	private Map<Integer, Integer> groups=new HashMap<Integer, Integer>();
	public WebServer(int port) throws UnknownHostException {
		super(new InetSocketAddress(port));

	}

	public WebServer(InetSocketAddress address) {
		super(address);
		
	}
	
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		Log.i("webserver","客户端上线ip:"+conn.getRemoteSocketAddress().getAddress().toString());
		this.ws=conn;
		
		// Tells the UI thread that a client is now attached.
		this.handler.sendEmptyMessage(0);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason,
			boolean remote) {
		Log.i("webserver","客户端下线ip:"+conn.getRemoteSocketAddress().getAddress().toString()+",原因"+reason);
		// Wakes an upload thread blocked in object.wait(), so a dropped client cannot leave it
		// waiting forever.
		synchronized(this.object){
			this.object.notify();
		}
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		Log.i("message",message);
		try{
			// Control words come first. Any other text is parsed as a JSON object that has a
			// "list" array.
			if(message.equals("end")){
				this.Commit();
				
			}else if(message.equals("continue")){
				synchronized(this.object){
					this.object.notify();
				}
			}else{
				JSONObject jo=new JSONObject(message);
				JSONArray ja=new JSONArray(jo.getString("list"));
				for (int i = 0; i < ja.length(); i++) {
					
					try{
					JSONObject temp=ja.getJSONObject(i);
					Positions p=new Positions();
					p.setDeviceDesc(temp.getString("door_name"));
					// An empty door_no is stored as device number 0.
					p.setDeviceNo(Integer.parseInt(temp.getString("door_no").equals("")?"0":temp.getString("door_no")));
					p.setGroupDesc(temp.getString("group_name"));
					p.setMacAddr(Integer.parseInt(temp.getString("device_no")));
					p.setGroupNo(Integer.parseInt(temp.getString("group_no")));
					// The system config values are written only when the incoming customer,
					// project number or project name differs from the stored one.
					if(!MCFacade.Instance().GetSysCfgAttr("custno", "value").equals(temp.getString("cust_no")))MCFacade.Instance().SetSysCfgAttr("custno", temp.getString("cust_no"));
					if(!MCFacade.Instance().GetSysCfgAttr("projectno", "value").equals(temp.getString("project_no")))MCFacade.Instance().SetSysCfgAttr("projectno", temp.getString("project_no"));
					if(!MCFacade.Instance().GetSysCfgAttr("projectname", "value").equals(temp.getString("project_name")))MCFacade.Instance().SetSysCfgAttr("projectname", temp.getString("project_name"));
					p.setCustNo(temp.getString("cust_no"));
					p.setDeviceName(temp.getString("device_name"));
					p.setDeviceStyle(temp.getString("device_style"));
					p.setDeviceType(temp.getString("device_type"));
					p.setProjectName(temp.getString("project_name"));
					p.setProjectNo(temp.getString("project_no"));
					p.setStatue(Integer.parseInt(temp.getString("status")));
					p.setEditTime(temp.getString("record_at"));
					
				// Each group holds at most 200 positions. For example, with 199 counted, one more
				// new record is saved into the group and the count becomes 200. From then on,
				// records go to group 0 ("未分组"). The count grows only when UpdateDB inserts a new
				// row, not when it updates an existing one.
				if(this.groups.containsKey(p.getGroupNo())){
					if(this.groups.get(p.getGroupNo())<200){
						if(UpdateDB(p,false))this.groups.put(p.getGroupNo(), this.groups.get(p.getGroupNo())+1);
					}else{
						UpdateDB(p,true);
					}
				}else{
					// The first record of a group this sync seeds the count from the database.
					Cursor countCursor=Positions.p.CountOfGroup(p.getGroupNo());
					if(countCursor.moveToNext()){
						if(countCursor.getInt(countCursor.getColumnIndex("count"))<200){
							if(UpdateDB(p,false))this.groups.put(p.getGroupNo(), countCursor.getInt(countCursor.getColumnIndex("count"))+1);
						}else{
							UpdateDB(p,true);
						}
					}else{
						// No count row was returned, so the group starts at 1 after this save.
						UpdateDB(p,false);
						this.groups.put(p.getGroupNo(), 1);
					}
					countCursor.close();
				}
				
				
				// Copies the position label (group text followed by door text), group number and
				// device number onto every loop-card node whose physical device has this MAC
				// address.
				Cursor cursor=PhyDevices.pd.ResearchDev(p.getMacAddr());
				while(cursor.moveToNext()){
					int address=cursor.getInt(cursor.getColumnIndex("UIPosition"));
					int busno=cursor.getInt(cursor.getColumnIndex("BusNo"));
					((LoopCard) MCFacade.Instance().GetDevice(busno,busno)).getDeviceNodes().get(address).setPosition(p.getGroupDesc()+p.getDeviceDesc());
					((LoopCard) MCFacade.Instance().GetDevice(busno,busno)).getDeviceNodes().get(address).setGroupNo(p.getGroupNo());
					((LoopCard) MCFacade.Instance().GetDevice(busno,busno)).getDeviceNodes().get(address).setDeviceNo(p.getDeviceNo());
				}
				cursor.close();
				}catch(Exception e){
					// A bad item is logged and skipped, so the rest of the list is still
					// processed.
					Log.i("error",e.toString());
				}
				}
				// Asks the client for the next list.
				if(this.ws.isOpen())this.ws.send("continue");
			}
		
		}catch(Exception e){
			Log.i("error",e.toString());
		}
	}
	/**
	 * Inserts the position if its MAC address is not stored yet, and returns true only then. For
	 * an existing row, it overwrites only when the stored EditTime is empty or not later than the
	 * incoming one. With a stored Statue other than 1, the incoming status becomes 0 unless it is
	 * -2. With a stored Statue of 1, the incoming status is kept. A newer stored row is left
	 * unchanged. When noGroup is true, the record is moved to group 0 first.
	 */
	private boolean UpdateDB(Positions p,boolean noGroup){
		boolean saved = false;
		try {
			Cursor c=Positions.p.ResearchPosition(p.getMacAddr());
			if(c.moveToNext()){
				//存在
				if(noGroup){
					p.setGroupNo(0);
					p.setGroupDesc("未分组");
				}
				if(c.getString(c.getColumnIndex("EditTime")).equals("")){
					//保存数据
					if(p.getStatue()!=-2)p.setStatue(0);
					p.UpdateInfo();
				}else if((sdf.parse(c.getString(c.getColumnIndex("EditTime"))).before(sdf.parse(p.getEditTime())) ||
						sdf.parse(c.getString(c.getColumnIndex("EditTime"))).equals(sdf.parse(p.getEditTime())))&&c.getInt(c.getColumnIndex("Statue"))!=1){
					//保存数据
					if(p.getStatue()!=-2)p.setStatue(0);
					p.UpdateInfo();
				}else if((sdf.parse(c.getString(c.getColumnIndex("EditTime"))).before(sdf.parse(p.getEditTime())) ||
						sdf.parse(c.getString(c.getColumnIndex("EditTime"))).equals(sdf.parse(p.getEditTime())))&&c.getInt(c.getColumnIndex("Statue"))==1){
					//保存数据
					p.UpdateInfo();
				}
				
			}else{
				Log.i("fsadf","fasdf");
				if(noGroup){
					p.setGroupNo(0);
					p.setGroupDesc("未分组");
				}
				p.Save();
				saved=true;
			}
			c.close();
		} catch (ParseException e) {
			
		}
		// Stays false on update or on a time that fails to parse.
		return saved;
	}
	@Override
	public void onError(WebSocket conn, Exception ex) {
		
	}
	
	/**
	 * Does nothing if the last connection is closed. Clearing groups makes each group recount from
	 * the database.
	 */
	public void synchronize(){
		if(this.ws.isOpen()){
			this.groups.clear();
			this.ws.send("start");
		}
	}
	public void Commit(){
		// Runs the upload off the socket thread, because the upload blocks on object.wait().
		ThreadCommit thr=new ThreadCommit(this.ws);
		thr.start();
	}
	/**
	 * Sends every stored position in JSON arrays. The first array holds 51 records and each later
	 * one holds 50, because count is checked before it is incremented. Whatever is left is sent
	 * after the loop, then "end" follows.
	 */
	private class ThreadCommit extends Thread{

		private JSONObject json=new JSONObject();
		private int count=0;
		private JSONArray jsons=new JSONArray();
		WebSocket ws;
        public ThreadCommit(WebSocket ws){
        	this.ws=ws;
        }
		@Override
		public void run() {
			try{
				Cursor cursor=Positions.p.LoadAll();
				while(cursor.moveToNext()){
					Positions p=new Positions();
					p.UnPack(cursor);
					JSONObject temp=new JSONObject();
					temp.put("device_no", p.getMacAddr()+"");
					temp.put("device_name", p.getDeviceName());
					temp.put("cust_no", MCFacade.Instance().GetSysCfgAttr("custno", "value"));
					temp.put("device_style", p.getDeviceStyle());
					temp.put("device_type", p.getDeviceType());
					temp.put("project_no", MCFacade.Instance().GetSysCfgAttr("projectno", "value"));
					temp.put("project_name", MCFacade.Instance().GetSysCfgAttr("projectname", "value"));
					temp.put("group_no", p.getGroupNo());
					// Group -1 is sent with the ungrouped label instead of its description.
					temp.put("group_name", p.getGroupNo()==-1?"未分组":p.getGroupDesc());
					temp.put("door_no", p.getDeviceNo());
					temp.put("door_name", p.getDeviceDesc());
					temp.put("status", p.getStatue()+"");
					// A record with no edit time is stamped with the current time.
					temp.put("record_at", p.getEditTime().equals("")?sdf.format(new Date()):p.getEditTime());
					this.jsons.put(temp);
					
					if(this.count==50){
						this.count=0;
						if(this.ws.isOpen()){
							synchronized(object){//同步访问object
								Log.i("send",this.jsons.toString());
								this.ws.send(this.jsons.toString());
								this.jsons=new JSONArray();
								// Blocks until onMessage receives "continue" or onClose fires.
								object.wait();
							}
						}
						
						// Pauses one second between batches.
						Thread.sleep(1000);
					}
						
					
					this.count+=1;
					if(timeOut){
						break;
					}
					
				}
				cursor.close();
				if(!timeOut){
					if(this.count>0){
						if(this.ws.isOpen()){
							synchronized(object){//同步访问object
								Log.i("send",this.jsons.toString());
								this.ws.send(this.jsons.toString());
								object.wait();
							}
						}
					}
					if(this.ws.isOpen()){
						this.ws.send("end");
						// Tells the UI that the upload has finished.
						handler.sendEmptyMessage(1);
					}
				
				}else{
					handler.sendEmptyMessage(1);
				}
			}catch(WebsocketNotConnectedException e){
				Log.i("websocket", "lost Connection");
				
			}catch (InterruptedException  e) {
				Log.i("websocket", "Thread Interrupted");
			
			}catch(JSONException e){
				
				Log.i("websocket", "json Exception");
			}catch(NullPointerException   e){
				Log.i("websocket", "NullPointerException");
			}
		
		
		}
		
	}
	

}
