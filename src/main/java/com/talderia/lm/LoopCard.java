/*
 * Drives a loop card and the devices on it through numbered registers, building read, write and
 * notify frames with the inherited frame builders and sending them with SendFrame. RealTimeMonitor
 * issues the periodic reads. Replies come back through RecvFrame, where DataAnalysis copies
 * register values into the inherited mapParms, keyed by the decimal text of the register number.
 * Once the last chunk of the status area or the channel-type area has been stored, those values
 * are turned into node flags, alarm and fault outputs, and channel types. Two per-address arrays
 * remember which status bits have already been reported, so each new bit raises an alarm or fault
 * only once; the reset and clear methods zero them again.
 */
package com.talderia.lm;

import android.annotation.SuppressLint;
import android.util.Log;

import com.talderia.lm.entities.ExceptionEvents;
import com.talderia.lmsys.MainActivity;
import com.talderia.mcframe.ILoopCardInteraction;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.components.XmlMode;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.DeviceSupport;
import com.talderia.mcframe.support.RecvResult;
import com.talderia.mcframe.support.SysSupport;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoopCard extends Device implements IPM {
	/**
	 * Static, so one parsed FDM.xml configuration is shared by every LoopCard; GetCfg fills it on
	 * first use.
	 */
	protected static IConfigure cfg;
	/**
	 * Keys are UI positions, not bus addresses, so a lookup by address has to scan the values.
	 */
	private  Map<Integer, DeviceNode> deviceNodes = Collections
			.synchronizedMap(new ConcurrentHashMap<Integer, DeviceNode>());
	public List<Integer> uiPositions = new ArrayList<Integer>();
	/**
	 * Indexed by address minus one, so only addresses 1 to 200 fit. Holds the status bits last
	 * reported as an alarm, so DataToNodeState signals only bits it has not seen before.
	 */
	private int[] devicesAlarmState = new int[200];
	/**
	 * Same indexing as the alarm array, for fault bits. The communication-fault path in RecvFrame
	 * stores 1 here, and DataToNodeState stores the node's status or fault word.
	 */
	private int[] devicesFaultState = new int[200];
	/**
	 * This field and the entry, iterator and key fields below are scratch variables that each
	 * looping method overwrites, so they carry nothing from one call to the next.
	 */
	DeviceNode dn;
	private DeviceNode deviceNode = null;
	private Map.Entry<Integer, DeviceNode> entry = null;
	private Map.Entry<Integer, DeviceNode> entrytype = null;
	private Iterator<Map.Entry<Integer, DeviceNode>> itstate;
	private Iterator<Map.Entry<Integer, DeviceNode>> ittype;
	private Object[] keysstate;
	private Object[] keystype;
	/**
	 * Outside add and clear, only the size of this map is used, in the comparison at the end of
	 * DataToNodeState.
	 */
	private Map<Integer, DeviceNode> linkageNodes = new HashMap<Integer, DeviceNode>();
	private Object lock=new Object();
	/**
	 * ReadAck.Over sets this to true.
	 */
	private boolean writeComplete=true;
	public boolean isSJ=true;
	
	private int disconnectCount;
	/**
	 * Reused for every loop-card short-circuit event and created on the first one; RecvFrame
	 * builds its own local events instead.
	 */
	private  ExceptionEvents ee;
	private int rightCount=0;
	public int devNum=0;
	/**
	 * Edge flag for bit 1 of register 0x601, so LoopCardStateCheck acts only when that bit
	 * changes.
	 */
	public boolean disconnectFaultHappen;
	public boolean loopCardOfflineHappen;
	public boolean firstRead=true;
	/**
	 * Start time of the offline wait in RealTimeMonitor; 0 means no wait is running.
	 */
	public long lastComuTime=0l;
	/**
	 * When false, RealTimeMonitor reads only the loop-card area instead of the full set.
	 */
	public boolean readAll=true;
	public boolean tryRead=true;
	/**
	 * Cleared on the first full read, so the version register 0x0100 is requested only while this
	 * is true.
	 */
	public boolean readVersion=true;
	public String happenTime; 
	public boolean autofind;
	public boolean closeLed;
	public boolean openLed;
	public boolean isclosing;
	/**
	 * Running sums of registers 0x60C and 0x60B, added on every receipt of the 0x601 area.
	 */
	public long totalMsgCnt=0l;
	public long totalLostMsgCnt=0l;
	private SimpleDateFormat dateFormatyd=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private Map.Entry<Integer, DeviceNode> lscentry = null;
	private DeviceNode lscdeviceNode = null;

	/**
	 * Seeds mapParms with every register key listed in PMCfg, so each register in those areas
	 * exists as a key before any reply arrives.
	 */
	public LoopCard() {
		if (GetCfg() != null) {
			initMapParms(DeviceSupport.ListToMapParms(((PMCfg) GetCfg()).listParms));
		}
	}

	public boolean getConnectFault(){
		return disconnectFaultHappen;
	}
	public boolean getLoopCardOffline(){
		return loopCardOfflineHappen;
	}
	/**
	 * Clears the remembered alarm and fault bits for all 200 addresses, so every bit still present
	 * counts as new on the next status pass.
	 */
	public void ClearState(){
		for(int i=0;i<this.devicesAlarmState.length;i++){
			this.devicesAlarmState[i]=0;
			this.devicesFaultState[i]=0;
		}
	}
	/**
	 * 比较Node是否相同
	 */
	public boolean CompareNodes(DeviceNode dn1, DeviceNode dn2) {
		// Only the MAC address and the type ID are compared; position and runtime flags are
		// ignored.
		return dn1.getMacAddr() == dn2.getMacAddr()
				&& dn1.getTypeID() == dn2.getTypeID();
	}

	/**
	 * 添加设备节点
	 */
	public void AddDeviceNode(DeviceNode dn) {
		// A node with the same MAC and type at that position is kept, so its runtime flags survive
		// being added again; a differing node replaces it.
		if (deviceNodes.containsKey(dn.getUiPosition())) {
			if (!CompareNodes(deviceNodes.get(dn.getUiPosition()), dn))
				deviceNodes.put(dn.getUiPosition(), dn);
		} else {
			deviceNodes.put(dn.getUiPosition(), dn);
		}

	}
	public void ClearDeviceState(int address){
		// Address must be 1 to 200, or the array index goes out of bounds.
		this.devicesAlarmState[address-1]=0;
		this.devicesFaultState[address-1]=0;
	}
	/**
	 * 移除设备节点
	 */
	public void RemoveDeviceNode(DeviceNode dn) {
		if (deviceNodes.containsKey(dn.getUiPosition())) {
			deviceNodes.remove(dn.getUiPosition());
		}
	}

	public void ClearDeviceNode() {
		deviceNodes.clear();
	}

	/**
	 * 联动模块
	 */
	public void AddLinkageNode(DeviceNode dn) {
		linkageNodes.put(dn.getUiPosition(), dn);
	}

	public void ClearLinkageNode() {
		linkageNodes.clear();
	}

	// 获取回路卡上的设备情况
	public Map<Integer, DeviceNode> getDeviceNodes() {
		return deviceNodes;
	}

	/**
	 * 探测设备
	 */
	@Override
	public void Detection(boolean newThread) {
		// "C8" is 200 in hex, the register count used for the large block reads here and in
		// RealTimeMonitor.
		int dataLen = this.GenReadFrameData(
				GetDeviceCfgNode("ADD_TPYE_START", "hex"), "C8", null);

		SendFrame(sendBuf, newThread, dataLen);
	}

	/**
	 * 获得设备的MAC地址
	 */
	public void ReadMacAddress(boolean newThread) {
		int dataLen = this.GenReadFrameData(
				GetDeviceCfgNode("ADD_MACADDR1", "hex"), "C8", null);

		SendFrame(sendBuf, newThread, dataLen);
		try {
			// A 20 ms pause between the two frames; an interruption is only printed and the second
			// frame is still sent.
			Thread.sleep(20);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		dataLen = this
				.GenReadFrameData(GetDeviceCfgNode("ADD_MACADDR2", "hex"),
						"C8", null);

		SendFrame(sendBuf, newThread, dataLen);

	}

	public void ReadLoopCardData(boolean newThread) {
		// "1A" is 26, the size of the 0x601 area whose reply triggers LoopCardStateCheck.
		int dataLen = this.GenReadFrameData(
				GetDeviceCfgNode("ADD_LOOPCARD_START", "hex"), "1A", null);
		
		SendFrame(sendBuf, newThread, dataLen);
	}

	/**
	 * 实时读当前采样数据区
	 * 
	 * @param address
	 */
	public void ReadNowData(int address) {
		// 20736 is 0x5100, with 10 registers per device: address 3 gives 20736 + 20 = 0x5114. The
		// short reply falls into the ranged 0x5100 branch of DataAnalysis.
		int dataLen = GenReadFrameData(
				Algorithm.WordToHexString((address - 1) * 10 + 20736), "10",
				null);
		SendFrame(sendBuf, false, dataLen);
	}

	/**
	 * 读设备的参数数据区（每个设备21个寄存器）
	 * 
	 * @param address
	 */
	public void ReadMax(int address) {
		// 14336 is 0x3800 and "15" is 21 in hex, matching the 21-register stride: address 2 starts
		// at 0x3815.
		int dataLen = GenReadFrameData(
				Algorithm.WordToHexString((address - 1) * 21 + 14336), "15",
				null);
		SendFrame(sendBuf, false, dataLen);
	}

	/**
	 * 实时读状态信息数据区
	 * 
	 * @param address
	 */
	public void ReadState(int address) {
		// 25856 is 0x6500, so address 1 reads 0x6500 and address 200 reads 0x65C7, one register
		// each. This is the same register SetState writes.
		int dataLen = GenReadFrameData(
				Algorithm.WordToHexString(address+25856-1),
				"1", null);
		SendFrame(sendBuf, false, dataLen);
	}

	@Override
	public void Version(boolean newThread) {
		// Requests 200 registers from the configured version start register.
		int dataLen = this.GenReadFrameData(
				GetDeviceCfgNode("ADD_VERSION_START", "hex"), "C8", null);

		SendFrame(sendBuf, newThread, dataLen);
	}

	/**
	 * 参数读取
	 */
	@Override
	public void ReadParms(String parmName, String parmValue, boolean newThread) {

	}

	/**
	 * 实时监控
	 */
	@Override
	public void RealTimeMonitor(boolean newThread) {
	 
		// Polls the card on each call. While the device is offline nothing is read until 20 s have
		// passed, and then only the loop-card area is read.
		int dataLen; 
 
		try {
			// Offline example: the first call stores the time; calls within 20000 ms read nothing;
			// a call at 21000 ms reads the loop-card area and restarts the wait.
			if(getDevStat()==DeviceStat.Offline){
				tryRead=false;
				if(lastComuTime==0){
					lastComuTime=System.currentTimeMillis();
				}else if(System.currentTimeMillis()-lastComuTime>20000l){
					tryRead=true;
					readAll=false;
				}
			}else{
				readAll=true;
				tryRead=true;
			}
			if(tryRead){
				if (readAll) {
					/**
					 * 回路卡数据区
					 */
					ReadLoopCardData(false);

					/*
					 * 设备数据区
					 */
					dataLen = this.GenReadFrameData(
							GetDeviceCfgNode("ADD_OPTSET1", "hex"), "C8", null);

					SendFrame(sendBuf, newThread, dataLen);
					Thread.sleep(20);
					dataLen = this.GenReadFrameData(
							GetDeviceCfgNode("ADD_OPTSET2", "hex"), "C8", null);

					SendFrame(sendBuf, newThread, dataLen);
					Thread.sleep(20);
                    // A timeout returns at once, before lastComuTime is cleared and tryRead is
                    // reset.
                    if (getDevStat() == DeviceStat.TimeOut) {
                        return;
                    }
					// Reads the ten configured ADD_ALARM1_VALUE … ADD_ALARM10_VALUE blocks, 200
					// registers each, stopping on a timeout.
					for (int i = 1; i <= 10; i++) {
						dataLen = this.GenReadFrameData(GetDeviceCfgNode(
								"ADD_ALARM" + i + "_VALUE", "hex"), "C8", null);
						SendFrame(sendBuf, newThread, dataLen);
						Thread.sleep(20);
                        if (getDevStat() == DeviceStat.TimeOut) {
                            return;
                        }
					}

					dataLen = this
							.GenReadFrameData(
									GetDeviceCfgNode("ADD_ALARM1", "hex"),
									"C8", null);
					SendFrame(sendBuf, newThread, dataLen);
                    if (getDevStat() == DeviceStat.TimeOut) {
                        return;
                    }
					Thread.sleep(20);
					dataLen = this
							.GenReadFrameData(
									GetDeviceCfgNode("ADD_ALARM2", "hex"),
									"C8", null);
					SendFrame(sendBuf, newThread, dataLen);
                    if (getDevStat() == DeviceStat.TimeOut) {
                        return;
                    }
					Thread.sleep(20);
					dataLen = this
							.GenReadFrameData(
									GetDeviceCfgNode("ADD_ALARM3", "hex"),
									"C8", null);
					SendFrame(sendBuf, newThread, dataLen);
					Thread.sleep(20);
					// Cleared before sending, so even a failed version read is not repeated on
					// later calls.
					if(readVersion){
						readVersion=false;
						//读版本
						dataLen = this
								.GenReadFrameData(
										"0100",
										"C8", null);
						SendFrame(sendBuf, newThread, dataLen);
					}
					if(getDevStat()==DeviceStat.TimeOut) return;
					
				
				} else {
					// 连接已断开，则只读回路卡数据
					ReadLoopCardData(false);
				}
				//读完成清空时间
				lastComuTime=0l;
				// Each read is one-shot; the next call recomputes tryRead from the device state.
				tryRead=false;
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * 恢复在线
	 */
	@Override
	public void BackOnline() {
		// Clears the disconnect flag on every node that has one and decrements the fault count
		// once per such node.
		Iterator<Map.Entry<Integer, DeviceNode>> it = deviceNodes.entrySet().iterator();
		while (it.hasNext()) {

			entry = it.next();
			deviceNode = entry.getValue();

			if (deviceNode.isDisconnect())

			{
				deviceNode.setDisconnect(false);
				// -1 makes the next status pass treat the node's fault word as changed, so it is
				// evaluated again.
				deviceNode.setLastFaultStatus(-1);

				MCFacade.Instance().DescFaultNum(deviceNode.getBusNo(),
						deviceNode.getAddress());
			}
		}
	}

	/* 接收帧处理 */
	@Override
	protected void RecvFrame(RecvResult result, int[] data) {
		
		// Only replies with function code 3 are parsed. Any other successful reply, or a non-null
		// failed frame, changes nothing.
		if (result == RecvResult.Success) {
			
			if (3 == data[2])// 03功能码
			{
				// 1.数据解析
				DataAnalysis(data, mapParms);
				// 20368 is 0x4F90, the last of the three 200-register chunks 0x4E00, 0x4EC8 and
				// 0x4F90. Together they hold 600 registers, 3 per device for 200 devices, so the
				// conversion runs only once the whole status area has been stored.
				if (Algorithm.CombineTwoBytes(data[0], data[1]) == 20368) {
					// 2.转化为节点属性
					try {
						DataToNodeState();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (Algorithm.CombineTwoBytes(data[0], data[1]) == 14024) {
					// 2.转化为节点属性
					try {

						// Reached for start register 14024 (0x36C8), the second chunk of the
						// 400-register type area at 0x3600, which holds 2 registers per device.
						DataToNodeType();

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} else {
			if (data != null) {

				int datafunc = data[2];
			} else if (result == RecvResult.Fault) 
			{
				// Reached only when the result is Fault and there is no frame data. Every node is
				// then marked disconnected, and any exception is swallowed.
				try{
						Iterator<Map.Entry<Integer, DeviceNode>> itstate=deviceNodes.entrySet().iterator();
					
					{
						happenTime=dateFormatyd.format(MainActivity.date);
						while (itstate.hasNext()) {
							entry = itstate.next();
							deviceNode = entry.getValue();
							ExceptionEvents ee = new ExceptionEvents();	// 每个节点一条事件（存库是异步的）
							ee.setBusNo(getBusNo());
							ee.setExceptionType("故障");
							ee.setInstallPosition(deviceNode.getPosition());
							ee.setTypeID(deviceNode.getTypeID());
							ee.setAddress(deviceNode.getAddress());
							ee.setExceptionContent("断路故障");
							ee.setHappenTime(MainActivity.date);
							
							deviceNode.setDisconnect(true);
							// The first failure for an address stores 1, so repeated failures do
							// not count that device again until its slot is cleared.
							if(devicesFaultState[deviceNode.getAddress()-1]==0){
							devicesFaultState[deviceNode.getAddress()-1]=1;

								{
									if(!MCFacade.Instance().GetSysCfgAttr("demo",
											"value").equals("Y"))
									{
										// Outside demo mode, the alarm, the fault LED, the fault
										// count and the saved event apply only to a node that has
										// neither an alarm nor a fault yet.
										if(!deviceNode.hasalarm&&!deviceNode.hasfault){
											MCFacade.Instance().GetCTL()
											.FireAlarm(false);
											MContext.Instance().GetCTL().CTLFaultLed(true, false);
											deviceNode.hasfault=true;
											IncFaultNum(deviceNode.getBusNo(),deviceNode.getAddress());
											ee.SaveException();
										}
									} 
								} 
							}
						} 
					}
				}catch(Exception ex){
				
				}
			}

		}
	}

	// 复位
	@Override
	public void Reset(int address, boolean newThread) {
		
		// Two devices share each register at 0x300: an odd address gets "4" and an even address
		// gets "400", the same bit one byte higher when read as hex.
		List<String> listValue = new ArrayList<String>();
		if(address%2==0){//偶数
			String s1="400";
			listValue.add(s1);
		}else {
			String s1="4";
			listValue.add(s1);
		}
		// Example: addresses 5 and 6 both map to 0x300 + 2 = 0x302, with 5 using the low byte and
		// 6 the high byte.
		int regIndex = 0x300 + (address - 1) / 2;
		String hex = Algorithm.WordToHexString(regIndex);
		int dataLen = this.GenWriteFrameData(hex, listValue, null);

		SendFrame(writeBuf, newThread, dataLen);
	}
	//复位故障
	public void FaultReset(int address, boolean newThread) {
		for (DeviceNode node : this.getDeviceNodes().values()) {	// 节点按界面位置存放
			if (node.getAddress() != address) continue;
			node.hasfault=false;
			node.hasalarm=false;
			node.setFdmStat(FDMStat.NORMAL);
		}
		
		// Same register packing as Reset, with "8" for odd and "800" for even addresses; local
		// flags are cleared before the frame is sent.
		List<String> listValue = new ArrayList<String>();
		if(address%2==0){//偶数
			String s1="800";
			listValue.add(s1);
		}else {
			String s1="8";
			listValue.add(s1);
		}
		int regIndex = 0x300 + (address - 1) / 2;
		String hex = Algorithm.WordToHexString(regIndex);
		int dataLen = this.GenWriteFrameData(hex, listValue, null);

		SendFrame(writeBuf, newThread, dataLen);
	}
	@Override
	public void SetParms(String parmName, List<String> parmValues,
			boolean newThread) {

	}



	@Override
	protected IConfigure GetCfg() {
		// Loads FDM.xml only on the first call; later calls, from any instance, return the same
		// object.
		if (cfg == null) {
			InputStream isCfgStream = SysSupport.GetInputStream("FDM.xml");

			cfg = new PMCfg(isCfgStream);

		}
		return cfg;
	}

	/**
	 * Lists every register this class keeps in mapParms, as decimal strings, because DataAnalysis
	 * builds its keys with String.valueOf.
	 */
	protected class PMCfg extends XmlMode {

		@SuppressLint("UseSparseArrays")
		public Map<Integer, String> MapHexIndex;

		public List<String> listParms;
		public PMCfg(InputStream is) {

			LoadCfgFile(is);

			listParms = new ArrayList<String>();
			// 0x100 and 0x200 areas: 200 registers each, one per device.
			for (int i = 0x100; i < 0x100 + 200; i++) {
				listParms.add(i + "");
			}
			for (int i = 0x200; i < 0x200 + 200; i++) {
				listParms.add(i + "");
			}
			/**
			 * 回路卡数据区
			 */
			for (int i = 0x601; i < 0x601 + 26; i++) {
				listParms.add(i + "");
			}
			for (int i = 0x800; i < 0x800 + 200; i++) {
				listParms.add(i + "");
			}
			for (int i = 0x3600; i < 0x3600 + 400; i++) {
				listParms.add(i + "");
			}
			// 4200 = 200 devices × 21 parameter registers, the area read by ReadMax.
			for (int i = 0x3800; i < 0x3800 + 4200; i++) {
				listParms.add(i + "");
			}
			for (int i = 0x4D00; i < 0x4D00 + 200; i++) {
				listParms.add(i + "");
			}
			/**
			 * 设备状态数据区
			 */
			for (int i = 0x4E00; i < 0x4E00 + 600 ; i++) {
				// 600 = 200 devices × 3 status registers.
				listParms.add(i + "");
			}
			/**
			 * 模块当前采样数据区
			 */
			for (int i = 0x5100; i < 0x5100 + 2000; i++) {
				// 2000 = 200 devices × 10 sampled registers, as used by ReadNowData.
				listParms.add(i + "");
			}
			for (int i = 0x5B00; i < 0x5B00 + 2000; i++) {
				listParms.add(i + "");
			}
			for (int i = 0x6500; i < 0x6500 + 200; i++) {
				listParms.add(i + "");
			}

		}
	}

	/**
	 * 通知复位故障
	 */
	public void NotifyResetFault(boolean newThread) {
		// Sends value 8 to register 0x300 as a notify frame, then clears the local alarm and fault
		// state of every node without waiting for a reply.
		List<String> listValue = new ArrayList<String>();
		String s2="8";
		listValue.add(s2);

		int dataLen = this.GenNotifyFrameData(Algorithm.WordToHexString(0x300), listValue, null);

		SendFrame(sendBuf, newThread, dataLen);
		Iterator<Map.Entry<Integer, DeviceNode>> it = deviceNodes.entrySet().iterator();

		while (it.hasNext()) {

			entry = it.next();
			deviceNode = entry.getValue();
			deviceNode.hasfault=false;
			deviceNode.hasalarm=false;
			deviceNode.setFdmStat(FDMStat.NORMAL);
			// Each node's address must be 1 to 200 for these slots.
			this.devicesAlarmState[deviceNode.getAddress()-1]=0;
			this.devicesFaultState[deviceNode.getAddress()-1]=0;
		}
	}

	/**
	 * 通知复位
	 */
	public void NotifyReset(boolean newThread) {
		// Same as NotifyResetFault but sends value 4, the bit Reset uses for odd addresses.
		List<String> listValue = new ArrayList<String>();
	
		String s1="4";
		listValue.add(s1);
		int dataLen = this.GenNotifyFrameData(Algorithm.WordToHexString(0x300), listValue, null);
		SendFrame(sendBuf, newThread, dataLen);
		Iterator<Map.Entry<Integer, DeviceNode>> it = deviceNodes.entrySet().iterator();
		while (it.hasNext()) {
			entry = it.next();
			deviceNode = entry.getValue();
			deviceNode.hasfault=false;
			deviceNode.hasalarm=false;
			deviceNode.setFdmStat(FDMStat.NORMAL);
			this.devicesAlarmState[deviceNode.getAddress()-1]=0;
			this.devicesFaultState[deviceNode.getAddress()-1]=0;
		}
	}

	/**
	 * 回路卡自动设定地址（自动编码）
	 */
	public void AutoSetAddress() {
		// Writes 1 to register 0x606.
		String hex="0606";
		List<String> listValue = new ArrayList<String>();
		String s1="1";
		listValue.add(s1);
		int dataLen = this.GenWriteFrameData(hex, listValue, null);

		SendFrame(writeBuf, false, dataLen);
	}
	
	/**
	 * 开启或关闭回路卡自动查找
	 */
	public void AutoFind(boolean open) {
		// 0x61A is the last register of the 26-register loop-card area, so the setting is read
		// back by ReadLoopCardData.
		String hex="061A";
		List<String> listValue = new ArrayList<String>();
		if(open){
			String s1="1";
			listValue.add(s1);
		}else {
			String s1="0";
			listValue.add(s1);
		}
		int dataLen = this.GenWriteFrameData(hex, listValue, null);

		SendFrame(writeBuf, false, dataLen);
	}
	/**
	 * 从0x300寄存器开始写数据
	 */
	public void Fire(List<String> listvalue, boolean newThread) {
        // Writes the caller's values to consecutive registers starting at 0x300.
        int regIndex = 0x300;
        String hex = Algorithm.WordToHexString(regIndex);
        
        int dataLen = this.GenWriteFrameData(hex, listvalue, null);
        SendFrame(writeBuf, newThread, dataLen);
	}
	
	/**
	 * 向设备对应的0x400区寄存器写值
	 */
	public void CloseAlarm(String value, int address, boolean newThread) {
		List<String> listValue = new ArrayList<String>();
		listValue.add(value);
        // One register per device: address 1 is 0x400 and address 200 is 0x4C7.
        int regIndex = 0x400+address - 1;
        String hex = Algorithm.WordToHexString(regIndex);
        int dataLen = this.GenWriteFrameData(hex, listValue, null);
        SendFrame(writeBuf, newThread, dataLen);
	}
	/**
	 * 从0x200区的起始索引处写多个值
	 */
	public void CloseAlarm(List<String> listvalue,int startindex,boolean newThread){
	        // startindex is zero-based here, unlike the one-based address in the other overload.
	        int regIndex = 0x200+startindex;
	        String hex = Algorithm.WordToHexString(regIndex);
	        int dataLen = this.GenWriteFrameData(hex, listvalue, null);
	        SendFrame(writeBuf, newThread, dataLen);
	}
	public void SetParams(List<String> listvalue,
                          int address
	) {
		// Writes from register 11 of the device's 21-register block; address 2 gives 21 + 0x3800 +
		// 0xB = 0x3820.
		int	index = (address - 1) * 21 + 0x3800+0xB;
        String hex = Algorithm.WordToHexString(index);
        int dataLen = this.GenWriteFrameData(hex, listvalue, null);
        
        SendFrame(writeBuf, false, dataLen);
	}
	public void SetParam(List<String> listvalue,  
			int index) {
	        String hex = Algorithm.WordToHexString(index);
	        int dataLen = this.GenWriteFrameData(hex, listvalue, null);
	        SendFrame(writeBuf, false, dataLen);
		}
	public void SetState(List<String> listvalue, 
			int address) {
	        // Address 1 is 0x6500, the register ReadState reads back.
	        int index = 0x6500 + address-1;
	        String hex = Algorithm.WordToHexString(index);
	        int dataLen = this.GenWriteFrameData(hex, listvalue, null);
	        SendFrame(writeBuf, false, dataLen);
		}
	//设置设备类型
			public void SetNodeType(String value,
					int address, boolean newThread) {
				List<String> listValue = new ArrayList<String>();
				// The value is parsed as decimal and sent as a hex word; non-numeric text throws
				// NumberFormatException.
				listValue.add(Algorithm.WordToHexString(Integer.parseInt(value)));
		        int regIndex = 0x200 + address-1;
		        String hex = Algorithm.WordToHexString(regIndex);
		        int dataLen = this.GenWriteFrameData(hex, listValue, null);
		        SendFrame(writeBuf, newThread, dataLen);
			}
	//开启补码
	public void SetComplementCodeOn(boolean newThread) {
		List<String> listValue = new ArrayList<String>();
		String s2 = "1";
		listValue.add(s2);

		// Writes 1 to register 0x603; SetComplementCodeOff writes 0 to the same register.
		int dataLen = this.GenWriteFrameData("0603", listValue, null);

		SendFrame(writeBuf, newThread, dataLen);
	}
	//关闭补码
		public void SetComplementCodeOff(boolean newThread) {
			List<String> listValue = new ArrayList<String>();
			String s2 = "0";
			listValue.add(s2);

			int dataLen = this.GenWriteFrameData("0603", listValue, null);

			SendFrame(writeBuf, newThread, dataLen);
		}
	/**
	 * Frame layout: data[0..1] hold the start register, data[2] the function code, and values
	 * begin at data[5], two bytes per register. Registers stored before an exception stay in
	 * parms.
	 */
	private void DataAnalysis(int[] data, Map<String, Integer> parms) {
		try {
			int startReg = Algorithm.CombineTwoBytes(data[0], data[1]);

			if (startReg == 0x100) {
				for (int i = 0; i < 200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}

			} else if (startReg == 0x200) {
				for (int i = 0; i < 200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}

			} else if (startReg == 0x500) {
				// 13 registers, the count ReadAck requests with "d".
				for (int i = 0; i < 13; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}

			}
			else if (startReg==0x601) {
				for (int i = 0; i < 26; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
				LoopCardStateCheck();
			}
			else if(startReg ==0x800){
				// Each value spans four bytes, so a 200-register reply yields 100 values under the
				// keys 0x800 to 0x863.
				for (int i = 0; i < 100; i++) {
					parms.put(String.valueOf(i + startReg), Algorithm
							.CombineFourBytes(data[5+i * 4], data[6+i * 4],
									data[7+i * 4], data[8+i * 4]));
				}

			}  else if(startReg ==0x8C8){
				// The second 200-register chunk starts at 0x8C8, but its 100 values continue the
				// compact keys at 0x864, right after the first chunk's last key 0x863.
				for (int i = 0; i < 100; i++) {
					parms.put(String.valueOf(i + 0x864), Algorithm
							.CombineFourBytes(data[5+i * 4], data[6+i * 4],
									data[7+i * 4], data[8+i * 4]));
				}

			} else if (startReg == 0x3600) {
				for (int i = 0; i < 200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}

			}
			else if (startReg == 0x36C8) {
				for (int i = 0; i < 200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}

			}
			else if (startReg == 0x4D00) {
				for (int i = 0; i < 200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x4E00) {
				for (int i = 0; i < 200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x4EC8) {
				for (int i = 0; i < 200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x4F90) {
				for (int i = 0; i < 200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x5B00) {
				for (int i = 0; i < 200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x5BC8) {
				for (int i = 0; i < 200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x5C90) {
				for (int i = 0; i < 200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x5D58) {
				for (int i = 0; i < 200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x5E20) {
				for (int i = 0; i < 200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg >= 0x5100&&startReg<0x54E8&&data.length<200) {
				for (int i = 0; i <10; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x5100) {
				for (int i = 0; i < 200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x51C8) {
				for (int i = 0; i <200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x5290) {
				for (int i = 0; i <200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x5358) {
				for (int i = 0; i <200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x5420) {
				for (int i = 0; i <200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x54E8) {
				for (int i = 0; i <200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x55B0) {
				for (int i = 0; i <200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x5678) {
				for (int i = 0; i <200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x5740) {
				for (int i = 0; i <200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg == 0x5808) {
				for (int i = 0; i <200; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg >= 0x3800&&startReg<0x4868) {
				for (int i = 0; i <21; i++) {
					parms.put(String.valueOf(i + startReg),
							Algorithm.CombineTwoBytes(data[5+i * 2], data[6+i * 2]));
				}
			}
			else if (startReg >= 0x6500&&startReg<0x65C8) {
				parms.put(String.valueOf(startReg),
							Algorithm.CombineTwoBytes(data[5], data[6]));
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * 数据转为节点类型
	 */
	private void DataToNodeType() {
		
			// Combines each node's two type registers into a 32-bit word holding ten 2-bit channel
			// codes.
			ittype = deviceNodes.entrySet().iterator();

			while (ittype.hasNext()) {

				entrytype = ittype.next();

				dn = entrytype.getValue();
				// Address 1 uses 0x3601 as the high word and 0x3600 as the low word; a missing key
				// unboxes null and throws, and the exception is printed by RecvFrame.
				int type = (mapParms.get(String.valueOf(dn.getAddress() * 2
						+ 0x3600 - 1))<<16)+mapParms.get(String.valueOf(dn.getAddress() * 2
								+ 0x3600 - 2));
				int temp;
				for(int i=0;i<10;i++){
					// The shift binds before & 0x3, so channel i+1 takes bits 2i and 2i+1. Code 3
					// leaves the channel as it was; for example, type 0b0110 makes channel 1
					// TEMPERATURE and channel 2 LEAKAGE.
					temp=type>>2*i&0x3;
					if(temp==0){
						dn.getCHAttr().get(i+1).chName=CHName.CLOSE;
						dn.getCHAttr().get(i+1).chType=CHType.CLOSE;
					}
					else if(temp==1){
						dn.getCHAttr().get(i+1).chName=CHName.LEAKAGE;
						dn.getCHAttr().get(i+1).chType=CHType.LEAKAGE;
					}
					else if(temp==2){
						dn.getCHAttr().get(i+1).chName=CHName.TEMPERATURE;
						dn.getCHAttr().get(i+1).chType=CHType.TEMPERATURE;
					}
				}
			}
		
	}

	@Override
	public Map<Integer, CHAttr> getCHAttr() {
		return null;
	}
	/**
	 * 数据转为联动模块或消防模块状态
	 */
	private void DataToNodeState() {
		// Walks every node whose status registers are present and signals only changes not
		// reported before.
		disconnectCount=0;
		itstate = deviceNodes.entrySet().iterator();
		while (itstate.hasNext()) {

			entry = itstate.next();

			deviceNode = entry.getValue();
			if(deviceNode==null){
				Log.i("deviceNode", "null");
			}
            // Each address owns three registers at 0x4E00 + (address−1)×3: +0 is the low fault
            // word, +1 the high fault word, +2 the status.
            if (mapParms.get(String.valueOf((deviceNode.getAddress() - 1) * 3 + 0x4E00)) != null) {
                deviceNode.SetStateAnalysis(mapParms);

                // A node is skipped when status and combined fault word both match the stored
                // values, unless alarmcount or faultcount is 2.
                if (mapParms.get(String.valueOf((deviceNode.getAddress() - 1) * 3 + 0x4E02)) == deviceNode
                        .getLastStatus()
                        && deviceNode.alarmcount != 2
                        && deviceNode.faultcount != 2
                        && deviceNode.getLastFaultStatus() == ((mapParms
                        .get(String.valueOf((deviceNode.getAddress() - 1) * 3
                                + 0x4E01)) << 16) + mapParms.get(String
                        .valueOf((deviceNode.getAddress() - 1) * 3 + 0x4E00)))) {
                    continue;
                }
                deviceNode.setLastStatus(mapParms.get(String
                        .valueOf((deviceNode.getAddress() - 1) * 3 + 0x4E02)));
                deviceNode.setLastFaultStatus(((mapParms.get(String
                        .valueOf((deviceNode.getAddress() - 1) * 3 + 0x4E01)) << 16) + mapParms
                        .get(String.valueOf((deviceNode.getAddress() - 1) * 3
                                + 0x4E00))));
					
				keysstate=deviceNode.getCHAttr().entrySet()
							.toArray();


				if(deviceNode.isDisconnect()){
					// (stored | new) != stored means a bit appeared: with stored 0b01 and new 0b11
					// the OR is 0b11, so it fires; with stored 0b11 and new 0b01 the OR equals
					// stored, so it does not.
					if((devicesFaultState[deviceNode.getAddress()-1]|deviceNode.getLastStatus())!=devicesFaultState[deviceNode.getAddress()-1]){
						deviceNode.hasfault=true;
						devicesFaultState[deviceNode.getAddress()-1]=deviceNode.getLastStatus();
						// Outputs are driven only when syncAlarm is "Y" and demo is "N", and
						// FDMCTL is the controller cast here.
						if(MCFacade.Instance().GetSysCfgAttr("syncAlarm",
									"value").equals("Y")&&MCFacade.Instance().GetSysCfgAttr("demo",
											"value").equals("N"))
						{
							if( ((FDMCTL)MCFacade.Instance().GetCTL()).GetAlarmState()){
								
								((FDMCTL)MCFacade.Instance().GetCTL()).FireAlarm( false);
							}
							else{
								((FDMCTL)MCFacade.Instance().GetCTL()).Alarm( true,false);
							}
							((FDMCTL)MCFacade.Instance().GetCTL()).FaultLed(true, false);
						}
						IncFaultNum(deviceNode.getBusNo(), deviceNode.getAddress());
					}
				}else{
					//有报警
					if(deviceNode.lmStat==LMStat.ALARM){
						
						if((devicesAlarmState[deviceNode.getAddress()-1]|deviceNode.getLastStatus())!=devicesAlarmState[deviceNode.getAddress()-1]){
							deviceNode.hasalarm=true;
							devicesAlarmState[deviceNode.getAddress()-1]=deviceNode.getLastStatus();
							if(MCFacade.Instance().GetSysCfgAttr("syncAlarm",
								"value").equals("Y")&&MCFacade.Instance().GetSysCfgAttr("demo",
										"value").equals("N"))
							{ 
								((FDMCTL)MCFacade.Instance().GetCTL()).Alarm( true,false);
								Log.i("loopcard","alarm");
								((FDMCTL)MCFacade.Instance().GetCTL()).OpenDO(false);
								((FDMCTL)MCFacade.Instance().GetCTL()).FireLedCtl( LEDStat.LIGHT,true,false);
								// The alarm count goes up only inside the syncAlarm check, unlike
								// the fault count in the disconnect branch.
								IncAlarmNum(deviceNode.getBusNo(), deviceNode.getAddress());
							}
						}
					}else if(deviceNode.lmStat==LMStat.FAULT){
						// Also requires that no fault is already flagged, so the fault count rises
						// at most once until hasfault is cleared.
						if((devicesFaultState[deviceNode.getAddress()-1]|deviceNode.getLastFaultStatus())!=devicesFaultState[deviceNode.getAddress()-1]&&!deviceNode.hasfault){
							deviceNode.hasfault=true;
							devicesFaultState[deviceNode.getAddress()-1]=deviceNode.getLastFaultStatus();
							if(MCFacade.Instance().GetSysCfgAttr("syncAlarm",
										"value").equals("Y")&&MCFacade.Instance().GetSysCfgAttr("demo",
												"value").equals("N"))
							{
								if( ((FDMCTL)MCFacade.Instance().GetCTL()).GetAlarmState()){
									((FDMCTL)MCFacade.Instance().GetCTL()).FireAlarm( false);
								}
								else{
									((FDMCTL)MCFacade.Instance().GetCTL()).Alarm( true,false);
								}
								((FDMCTL)MCFacade.Instance().GetCTL()).FaultLed(true, false);
								IncFaultNum(deviceNode.getBusNo(), deviceNode.getAddress());
							}
							
						}
					}else{
						// A node that is neither alarming nor faulty clears its fault flag,
						// decrements the fault count and stores its current fault word.
						if(deviceNode.hasfault){
							deviceNode.hasfault=false;
							devicesFaultState[deviceNode.getAddress()-1]=deviceNode.getLastFaultStatus();
							MCFacade.Instance().DescFaultNum(deviceNode.getBusNo(), deviceNode.getAddress());
							if(((FDMCTL)MCFacade.Instance().GetCTL()).GetFaultState()){

								// The fault LED and the alarm go off only when there is neither a
								// battery nor a main-power fault.
								if(!((FDMCTL)MCFacade.Instance().GetCTL()).BatPWRFault()&&!((FDMCTL)MCFacade.Instance().GetCTL()).MainPWRFault())
								{
									((FDMCTL)MCFacade.Instance().GetCTL()).FaultLed(false, false);
									if(((FDMCTL)MCFacade.Instance().GetCTL()).GetAlarmState())
										((FDMCTL)MCFacade.Instance().GetCTL()).Alarm( false,false);
								}
							}
						}
					}
				}
			}
		}
		
		if(disconnectCount==deviceNodes.size()-linkageNodes.size()){
		}
	}

	 
	private void LoopCardStateCheck()
	{
			// "1537" is register 0x601; bit 1 of it drives the short-circuit fault, handled once
			// on each change of the bit.
			if((mapParms.get("1537")&2)==2)
			{
				if(!this.disconnectFaultHappen)
				{
						
						if(ee==null)
							ee=new ExceptionEvents();
						happenTime=dateFormatyd.format(MainActivity.date);
						ee.setBusNo(getBusNo());
						ee.setExceptionType("故障");
						ee.setInstallPosition("");
						ee.setTypeID(100);
						ee.setExceptionContent("回路卡短路");
						ee.setHappenTime(MainActivity.date);
						disconnectFaultHappen=true;
						// 报警器上的故障灯点亮，故障蜂鸣器响
						MCFacade.Instance().GetCTL().FireAlarm(false);
						MContext.Instance().GetCTL().CTLFaultLed(true, false);
						ee.SaveException();
				}
			}
			else
			{
				if(this.disconnectFaultHappen)
				{
					disconnectFaultHappen=false;
					// Setting every node's last status to -1 makes the next status pass treat each
					// node's status as changed.
					Iterator<Map.Entry<Integer, DeviceNode>> it = deviceNodes.entrySet().iterator();
					 while(it.hasNext())
					 {
						lscentry = it.next(); 
						lscdeviceNode = lscentry.getValue();
						lscdeviceNode.setLastStatus(-1); 
					 }
					MCFacade.Instance().DescFaultNum(getBusNo(), 201);
					
							
					// The fault LED and the alarm go off only when there is no main-power, battery
					// or bus fault.
					if(!((FDMCTL)MCFacade.Instance().GetCTL()).MainPWRFault()&&!((FDMCTL)MCFacade.Instance().GetCTL()).BatPWRFault()&&!((FDMCTL)MCFacade.Instance().GetCTL()).BusFault()){
						((FDMCTL)MCFacade.Instance().GetCTL()).Alarm(false, false);
						MContext.Instance().GetCTL().CTLFaultLed(false, false);
					}
				}
	
			}
			// 1547 and 1548 are 0x60B and 0x60C. A missing key throws here, and the exception is
			// caught in DataAnalysis.
			totalLostMsgCnt+=mapParms.get("1547");
			totalMsgCnt+=mapParms.get("1548");
	}

	@Override
	public void SyncParms(boolean newThread) {
	 

	}

	@Override
	public void ReadCT(boolean newThread) {
		 
		
	}

	@Override
	public void SetCT(boolean newThread) {
		 
		
	}

	@Override
	public void ReadAlarmRange(boolean newThread) {
		 
		
	}

	/**
	 * Fixed returns that do not depend on any device state.
	 */
	@Override
	public LMStat getPMStat() {
		return null;
	}

	@Override
	public boolean isAlarmAllowed() {
		 
		return false;
	}

	@Override
	public boolean isBuzzerAllowed() {
		 
		return false;
	}

	@Override
	public void ResetFault(boolean newThread) {
		 
		
	}

	/**
	 * A handshake task: it builds a 13-register read of the configured ACK start register and
	 * accepts only successful function-3 replies starting at 0x500.
	 */
	private class ReadAck implements ILoopCardInteraction {
		 
		@Override
		public int LoopCardTask( byte[] sendBuf) {
				// "d" is 13 in hex, the count the 0x500 branch of DataAnalysis stores.
				return MContext.Instance().getIProl().GenReadFrameData(GetDeviceCfgNode("ADD_ACK_START", "hex"), "d",null, sendBuf);
		}
 		
		@Override
		public void Receiver(int busNo, int address, RecvResult result,
				int[] frameData) {
			 
		}

		@Override
		public boolean Profiler(int busNo, int address, RecvResult result,
				int[] frameData) {
			// frameData is read only after the success check, because && stops at the first false
			// test.
			return result==RecvResult.Success && frameData[2]==3 && Algorithm.CombineTwoBytes(frameData[0], frameData[1]) == 0x500;
		}

		@Override
		public void Over(boolean timeOut, Map<Integer, Boolean> loopCardInterStat) {
			// Sets writeComplete to true whether or not the exchange timed out.
			writeComplete=true;
		}
	}

}
