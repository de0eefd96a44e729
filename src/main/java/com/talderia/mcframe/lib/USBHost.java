/*
 * Singleton that connects to one USB device through the Android host API and multiplexes five
 * logical serial slots onto 64-byte bulk packets. Callers must set myUsbManager, then call
 * enumerateDevice, findInterface, openDevice and assignEndpoint in that order before any transfer.
 * SendQueue cuts outgoing bytes into chunks of up to 12 bytes on a per-slot queue. The sender
 * thread started by the constructor drains one chunk per queue into each packet. ReadBytes polls
 * the IN endpoint and reports link state to the error handler as codes 0, 1 and 3.
 */
package com.talderia.mcframe.lib;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.talderia.mcframe.device.SerialInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

@SuppressLint("UseSparseArrays")
public class USBHost {
	
	public UsbManager myUsbManager;
	public UsbDevice myUsbDevice;
	public boolean isDeviceOpen;
	public PendingIntent mPermissionIntent;
	private UsbInterface myInterface;
	private UsbDeviceConnection myDeviceConnection;
	private UsbEndpoint epOut;
	private UsbEndpoint epIn;
	private Handler showErrorHandler;
	private int failedcount = 0;
	private int dataLen;
	private int sendTime;
	private int waitTime;
	
	/**
	 * Volatile, so double-checked locking in Instance never hands out a partly built object.
	 */
	private static volatile USBHost uh;
	private static Object singleton = new Object();
	private Object lockSend = new Object();

	/**
	 * The first call builds the instance, which also starts the sender thread; later calls return
	 * the same object.
	 */
	public static  USBHost Instance(){
		if(uh == null) {
            synchronized (singleton) {
                	if(uh == null) {
                		uh = new USBHost();
                	}
            }
        }
		return uh;
	}
	
	private SerialInterface[] ports = new SerialInterface[40];
	public int[] frameData = new int[1024];
	public StringBuffer stringBuffer = new StringBuffer();
	/**
	 * Each slot queue holds at most 1024 chunks, and offer drops a chunk when the queue is full.
	 */
	private BlockingQueue<QueueElement> com1 = new ArrayBlockingQueue<QueueElement>(1024);
	private BlockingQueue<QueueElement> com2 = new ArrayBlockingQueue<QueueElement>(1024);
	private BlockingQueue<QueueElement> com3 = new ArrayBlockingQueue<QueueElement>(1024);
	private BlockingQueue<QueueElement> com4 = new ArrayBlockingQueue<QueueElement>(1024);
	private BlockingQueue<QueueElement> com5 = new ArrayBlockingQueue<QueueElement>(1024);
	private int offsetCom1;
	private int offsetCom2;
	private int offsetCom3;
	private int offsetCom4;
	private int offsetCom5;
	private Map<Integer,Queue<QueueElement>> queues = Collections.synchronizedMap(new HashMap<Integer,Queue<QueueElement>>());
	/**
	 * Packet layout: byte 0 is the 0x55 header, and bytes 1 to 3 hold 4-bit lengths (slot 1 low
	 * and slot 2 high in byte 1, slots 3 and 4 in byte 2, slot 5 in byte 3). Payloads start at 4,
	 * 16, 28, 40 and 52, each 12 bytes wide, ending exactly at 64.
	 */
	private byte[] senddata = new byte[64];
	private int[] receiveData = new int[512];
	private Map<Integer, Boolean> isDeviceOpens = Collections.synchronizedMap(new HashMap<Integer, Boolean>());
	private int portNum = 0;
	private int portVID = 0;
	private byte[] standardFrame = new byte[12];
	private int[] com1RecvData = new int[1024];
	private int[] com2RecvData = new int[1024];
	private int[] com3RecvData = new int[1024];
	private int[] com4RecvData = new int[1024];
	private int[] com5RecvData = new int[1024];	
	private Map<Integer,int[]> recvs = Collections.synchronizedMap(new HashMap<Integer,int[]>());
	/**
	 * One flag per slot, set to 1 by SendQueue and cleared by finishAnswer.
	 */
	private byte[] readData = new byte[5];
	
	
	/**
	 * One outgoing chunk; its length is 0 to 12, so it fits the 4-bit field in the packet header.
	 */
	private class QueueElement {
		private byte length;
		private byte[] buffer = new byte[12];
		
		public byte getLength() {
			return length;
		}
		public void setLength(byte length) {
			this.length = length;
		}
		public byte[] getBuffer() {
			return buffer;
		}
	}
	
	/**
	 * The maps must be filled before SendQueue, getAnswer or any other call looks up a slot by key
	 * 1 to 5.
	 */
	private  USBHost() {
		queues.put(1, com1);
		queues.put(2, com2);
		queues.put(3, com3);
		queues.put(4, com4);
		queues.put(5, com5);
		recvs.put(1, com1RecvData);
		recvs.put(2, com2RecvData);
		recvs.put(3, com3RecvData);
		recvs.put(4, com4RecvData);
		recvs.put(5, com5RecvData);
		Send();
	}
	public void SetShowErrorHandler(Handler h){
		this.showErrorHandler=h;
	} 
	
	/**
	 * Only the product ID is compared; the vendor ID is logged but ignored.
	 */
	private final int ProductID  = 0x88;    

	private int curBusNo =0;
	private int curAddress =0;

	
	/**
	 * If several devices match, the last one iterated wins. If none match, myUsbDevice keeps its
	 * previous value.
	 */
	public void enumerateDevice(){
		if(myUsbManager==null)
			return;
		HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator;
		if(!deviceList.isEmpty()){
			//判断设备列表是否为空
			StringBuffer sb = new StringBuffer(); //实例化一个StringBuffer对象
			deviceIterator = deviceList.values().iterator();
			while(deviceIterator.hasNext()){
				//遍历所有USB设备
				UsbDevice device = deviceIterator.next();
				sb.append(device.toString());
				sb.append("\n");
				
				Log.d("a","DeviceInfo: " + device.getVendorId() + " , " + device.getProductId());
				
				if(device.getProductId() == ProductID){

					myUsbDevice = device;
					Log.d("a","枚举设备成功");
				}else{
					continue;
				}
					
			}	
		}		
	}
	
	//取设备的第一个接口
	public void findInterface(){
		if(myUsbDevice!=null){
            Log.d("a","interfaceCounts : "+ myUsbDevice.getInterfaceCount());
    		for(int i=0; i<myUsbDevice.getInterfaceCount(); i++){
    			UsbInterface intf = myUsbDevice.getInterface(i);
    			myInterface=intf;
    			Log.d("a","找到我的设备接口");
    			break;
    		}
		}
	}
		
	/**
	 * Permission must already have been granted. Without it, or if the claim fails, the state is
	 * left as it was, and a rejected connection is closed so it is not leaked.
	 */
	public void openDevice(){
		if(myInterface!=null){
			UsbDeviceConnection conn = null;
			if(myUsbManager.hasPermission(myUsbDevice)){
				conn = myUsbManager.openDevice(myUsbDevice);
			}
			if(conn == null)
				return;
			if(conn.claimInterface(myInterface, true)){
				myDeviceConnection = conn;
				isDeviceOpen=true;	
				Log.d("a","打开设备成功");
			}else{
				conn.close();
			}
		}		
		
	}

	/**
	 * Endpoints are chosen by index, not by direction: index 1 is taken as OUT and index 0 as IN.
	 * An exception, for example from an interface with fewer endpoints, is only logged.
	 */
	public void assignEndpoint(){
		try{
			if(myInterface.getEndpoint(1)!=null){
				epOut = myInterface.getEndpoint(1);
			}
			
			if(myInterface.getEndpoint(0)!=null){
				epIn = myInterface.getEndpoint(0);
			}
		}catch(Exception e){
			Log.i("assignEndpoint", "error");
		}
	}	
	
	
	
	
	/**
	 * Maps portNum to slot 1 to 5 and group portVID, e.g. 7 gives slot 2 and group 1, and 10 gives
	 * slot 5 and group 1. A 30-byte buffer becomes two 12-byte chunks plus one 6-byte chunk. An
	 * empty buffer still queues one chunk of length 0.
	 */
	public void SendQueue(byte[] buffer,int portNum) {
		this.portNum = portNum%5;
		portVID = portNum/5;
		if(this.portNum==0){
			this.portNum = 5;
			portVID = portVID-1;
		}	
		readData[this.portNum-1] = 1;
		int ColNum = buffer.length/12;
		int rowNum = buffer.length%12;
		if (ColNum > 0) {
			for (int i = 1; i <= ColNum; i++) {
				QueueElement qe = new QueueElement();
				System.arraycopy(buffer, (i-1)*12 + 0, qe.getBuffer(), 0, 12);
				qe.setLength((byte)12);
				queues.get(this.portNum).offer(qe);
				if(readData[this.portNum-1] == 0){
					readData[this.portNum-1] = 1;
				}
			}
			if (rowNum > 0) {
				QueueElement qe = new QueueElement();
				System.arraycopy(buffer, ColNum*12, qe.getBuffer(), 0, rowNum);
				qe.setLength((byte)rowNum);
				queues.get(this.portNum).offer(qe);
				if(readData[this.portNum-1] == 0){
					readData[this.portNum-1] = 1;
				}
			}
		} else {
			QueueElement qe = new QueueElement();
			System.arraycopy(buffer, ColNum*12, qe.getBuffer(), 0,
					rowNum);
			qe.setLength((byte)rowNum);
			queues.get(this.portNum).offer(qe);
			if(readData[this.portNum-1] == 0){
				readData[this.portNum-1] = 1;
			}
		}
	}
	/**
	 * Uses the same modulo mapping as SendQueue and returns the slot's array itself, not a copy.
	 */
	public int[] getAnswer(int portNum){
		if(portNum%5==0)
			return recvs.get(5);
		return recvs.get(portNum%5);
	}
	/**
	 * A remainder of 0, such as port 5 or 10, selects slot 5.
	 */
	public int getOffset(int portNum) {
		if(portNum%5==1)
			return offsetCom1;
		else if (portNum%5==2) {
			return offsetCom2;		
		} else if(portNum%5==3){
			return offsetCom3;	
		} else if (portNum%5==4) {
			return offsetCom4;
		}else{
			return offsetCom5;
		}
	}

	public void finishAnswer(int portNum){
		if(portNum%5==0){
			readData[4]=0;
		}else{
			readData[portNum%5-1]=0;
		}		
	}
	
	

	
	/**
	 * Raw write with a 1500 ms timeout; the byte count or a negative error is also stored in the
	 * shared field ret.
	 */
	public int SendTest(byte[] buffer){
		ret = myDeviceConnection.bulkTransfer(epOut,  buffer,buffer.length, 1500);
		return ret;
	}
	
	/**
	 * Reads into receiveBytes, which ReadBytes also uses; an exception yields 0.
	 */
	public int ReadTest(){
		int bytes=0;
		try {
			  bytes =  myDeviceConnection.bulkTransfer(epIn,receiveBytes, receiveBytes.length, 1500);
			} catch (Exception e) {
				}
		return bytes;
	}


	/**
	 * The thread loops forever and polls the five queues. Each packet takes at most one chunk from
	 * each queue, and each write is followed by a 2 ms pause.
	 */
	public void Send(){

        Thread run=new Thread(){
       	    @Override
            public void run() {        	    	
        	   while(true){

					if ((!com1.isEmpty())
							|| (!com2.isEmpty()) || (!com3.isEmpty())
							|| (!com4.isEmpty()) || (!com5.isEmpty())) {
						// Clearing is needed because the lengths are ORed in and unused payload
						// areas must read as zero.
						for (int i = 0; i < senddata.length; i++) {
							senddata[i] = 0;
						}						
						// 赋值给senddata
						// com5非空时才组包，从com1到com5依次取一帧
						if (!com5.isEmpty()) {
							senddata[0] = (byte) 0x55;
							// com1
							if (!com1.isEmpty()) {
								// The head is read before removal, so temp is the chunk that was
								// taken.
								QueueElement temp = com1.peek();
								try {
									com1.remove();
								} catch (Exception e) {}
								if (temp != null) {
									// All 12 bytes are copied; bytes past the chunk length are
									// zero because SendQueue copies into a fresh buffer.
									System.arraycopy(temp.getBuffer(), 0,
											senddata, 4, temp.getBuffer().length);
									// Example: slot 1 with 12 bytes and slot 2 with 6 bytes give
									// byte 1 = 0x0C | 0x60 = 0x6C.
									senddata[1] |= (0 | temp.getLength()); // length
								}

							}
							// com2
							if (!com2.isEmpty()) {
								QueueElement temp = com2.peek();								
								try {
									com2.remove();
								} catch (Exception e) {}
								if (temp != null) {
									System.arraycopy(temp.getBuffer(), 0,
											senddata, 16, temp.getBuffer().length);
									senddata[1] |= (temp.getLength()) << 4; // length
								}
							}
							// com3
							if (!com3.isEmpty()) {
								QueueElement temp = com3.peek();							
								try {
									com3.remove();
								} catch (Exception e) {}
								if (temp != null) {
									System.arraycopy(temp.getBuffer(), 0,
											senddata, 28, temp.getBuffer().length);
									senddata[2] |= (0 | temp.getLength()); // length
								}
							}
							// com4
							if (!com4.isEmpty()) {
								QueueElement temp = com4.peek();								
								try {
									com4.remove();
								} catch (Exception e) {}
								if (temp != null) {
									System.arraycopy(temp.getBuffer(), 0,
											senddata, 40, temp.getBuffer().length);
									senddata[2] |= (temp.getLength()) << 4; // length
								}
							}
							// com5
							if (!com5.isEmpty()) {
								QueueElement temp = com5.peek();
								
								try {
									com5.remove();
								} catch (Exception e) { }
								if (temp != null) {
									System.arraycopy(temp.getBuffer(), 0,
											senddata, 52, temp.getBuffer().length);
									senddata[3] |= (0 | temp.getLength()); // length
								}
							}

							// 发送senddata
								try {
									
									// A negative result is only logged, and the packet is not
									// retried.
									ret = myDeviceConnection.bulkTransfer(epOut,  senddata, senddata.length, 1500);
									if(ret<0){
										Log.i("usbhost", "ret:"+ret);
									}
									Thread.sleep(2);
								} catch (Exception e) {
									// usbError makes the handler receive code 0 only once until
									// ReadBytes sees data again after going offline.
									if(!usbError){
										usbError=true;
										showErrorHandler.sendEmptyMessage(0);
										Log.i("usbhost", "senderror");
									}
								}				
						}
					}					
			   	}        	    	
    	   }
    	};

		run.start();
	}

	
	/**
	 * Writes a fixed 8-byte command framed by 0xAA with a 500 ms timeout; a failure is reported
	 * once as code 0.
	 */
	public void SetBaud(){
		byte[] buffer = new byte[8];
		buffer[0] = (byte)0xAA;
		buffer[1] = 0x10;
		buffer[2] = 0;
		buffer[3] = 0;
		buffer[4] = 0x71;
		buffer[5] = 0x31;
		buffer[6] = 0x71;
		buffer[7] = (byte)0xAA;
		try {
			ret = myDeviceConnection.bulkTransfer(epOut,  buffer, buffer.length, 500);
		} catch (Exception e) {
			if(!usbError){
				usbError=true;
				showErrorHandler.sendEmptyMessage(0);
			}
		}
	
	}

	private byte[] receiveBytes = new byte[64];
	private int ret=-100;
	private int offset = 0;
	private int TimeOut = 5000;
	/**
	 * Waits up to 300 ms for up to 64 bytes and copies them into buffer starting at offset, which
	 * shadows the field of the same name.
	 */
	public int ReadBytes(int[] buffer, int offset){

			int length = 0;
			try {
				length = myDeviceConnection.bulkTransfer(epIn, receiveBytes, receiveBytes.length, 300);
			} catch (Exception e) {
			}
			try {

				// Any received data resets both timers, and if the link was offline it sends code
				// 1.
				if(length > 0){
					timeOutStart=System.currentTimeMillis();
					timeOutStartRestart=System.currentTimeMillis();
					if(offline){
						usbError=false;
						offline=false;
						showErrorHandler.sendEmptyMessage(1);
					}

				}else{
					// With no data for more than 60 s, code 0 is sent once. Otherwise code 3
					// repeats every 6 s; for example, an empty read 7 s after the last data sends
					// 3 and restarts that timer.
					if(System.currentTimeMillis()-timeOutStart>60000){
						if(!offline){
							offline=true;
							showErrorHandler.sendEmptyMessage(0);
							usbError=true;
						}
					}
					else if(System.currentTimeMillis()-timeOutStartRestart>6000){
						timeOutStartRestart=System.currentTimeMillis();
						showErrorHandler.sendEmptyMessage(3);
					}
				
				}
					
				// Data that would overrun buffer is dropped and 0 is returned. The mask turns each
				// signed byte into 0 to 255, e.g. (byte)0xAA becomes 170.
				if ((length > 0) && (length+offset<=buffer.length)) {
					for (int i = 0; i < length; i++) {
						buffer[offset + i] = receiveBytes[i] & 0xff;
					}
					return length;
				} else {
					return 0;
				}
				
			} catch (Exception e) {
				return 0;
			}
	}
	
	  /**
	   * Each byte becomes two uppercase hex digits and a space, e.g. {0x0A, (byte)0xFF} gives "0A
	   * FF ". A length larger than src throws.
	   */
	  public String bytesToHexString(byte[] src, int length){
		    String stmp="";
		    String stringBuffer = "";
		    if (src == null || length<=0) {
		      return null;
		    }
		    for (int i = 0; i < length; i++) {
		      stmp = Integer.toHexString(src[i] & 0xFF);
		      stmp = (stmp.length()<2 ? "0"+stmp:stmp)+" ";
		      stringBuffer+=stmp;
		     }
		    return (stringBuffer.toUpperCase());
		  }
 
	  /**
	   * Only the low 8 bits of each int are printed, so 0x1FF appears as "FF".
	   */
	  public String intsToHexString(int[] src, int length){
		    String stmp="";
		    String stringBuffer = "";
		    if (src == null || length<=0) {
		      return null;
		    }
		    for (int i = 0; i < length; i++) {
		      stmp = Integer.toHexString(src[i] & 0xFF);
		      stmp = (stmp.length()<2 ? "0"+stmp:stmp)+" ";
		      stringBuffer+=stmp;
		     }
		    return (stringBuffer.toUpperCase());
		  }
	  
	  
		/**
		 * Set by send or read failures and cleared only when ReadBytes receives data while
		 * offline.
		 */
		private boolean usbError = false;
		public boolean offline = false;
		/**
		 * Times in milliseconds of the last received data; the second is also restarted each time
		 * code 3 is sent.
		 */
		private long timeOutStart=0;
		private long timeOutStartRestart=0;
	  
}
