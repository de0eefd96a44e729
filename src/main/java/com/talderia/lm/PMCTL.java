/*
 * Drives the main control board, which is reached at bus 31, address 0xFE, and keeps its live
 * parameter map. The first instance loads PM.xml into static fields shared by every instance, and
 * that builds the register index and the parameter map. OnRecvFrame decodes the board's replies
 * into mapParms, and the status queries and CTLOtherCheck read from that map. Control methods
 * build a read or write frame into sendBuf and send it with SendFrame. Fault reporting is gated by
 * per-fault latches, and alarm counts are tracked per bus through a flag per device.
 */
package com.talderia.lm;

import android.annotation.SuppressLint;

import com.talderia.lm.entities.ExceptionEvents;
import com.talderia.mcframe.MCEvent;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.components.XmlMode;
import com.talderia.mcframe.device.CTL;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.DeviceSupport;
import com.talderia.mcframe.support.RecvResult;
import com.talderia.mcframe.support.SysSupport;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PMCTL extends CTL{
	
	/**
	 * These static fields are filled once by GetCfg and shared by all instances.
	 */
	protected static List<String> listParms;
	protected static IConfigure cfg = null;
	@SuppressLint("UseSparseArrays")
	protected static Map<Integer, String> MapHexIndex;
	private boolean fireHappened;
    private boolean fireAllowed = true; // 是否执行告警
    /**
     * Counts distinct main-board faults recorded by Exception; only resetMonitorfault clears it.
     */
    private int monitorfault = 0;
	private int fireCtlCnt;
	private List<Integer> listAlarmCnt;
	
	private int fireInvl = 10;
	
	private boolean isSmallScreen = false;
	
	public boolean is24Vshort = false;
	
	/**
	 * Each flag turns false when Exception first records the matching fault; only PWRReset sets
	 * them back to true.
	 */
	public boolean zhudian = true;
	public boolean beidian = true;
	public boolean duanlu = true;
	
	/**
	 * alarmFlag holds one slot per device and alarmNum holds one counter per bus; both are
	 * allocated lazily by their getters.
	 */
	private int[] alarmFlag;
	private int[] alarmNum;
	/**
	 * Fault latches: index 0 is main power, 1 is battery and 2 is bus. A 1 stops Exception from
	 * recording that fault again until a reset clears it.
	 */
	private int[] mainBoard= new int [3]; 
	
	public boolean isSmallScreen() {
		return isSmallScreen;
	}
	
	public Map<String, Integer> getMapParms() {
		return mapParms;
	}

	public void setSmallScreen(boolean isSmallScreen) {
		this.isSmallScreen = isSmallScreen;
	}


	/**
	 * GetCfg runs here so the static config and register index exist before any frame is built or
	 * decoded.
	 */
	public PMCTL() {
		super();
		GetCfg();
	}
	
	public List<Integer> getListAlarmCnt() {
		return listAlarmCnt;
	}
	
	public int getMonitorfault() {
		return monitorfault;
	}

	public void resetMonitorfault() {
		this.monitorfault = 0;
	}
	
	/**
	 * The size comes from the facade at first use. For example, 2 buses times 128 devices gives
	 * 256 slots.
	 */
	private int[] GetAlarmFlag() {
		if (alarmFlag == null) {
			alarmFlag = new int[MCFacade.Instance().GetBusAmount() * MCFacade.Instance().GetDevAmount()];
		}
		return alarmFlag;
	}
	private int[] GetAlarmNum() {
		if (alarmNum == null) {
			alarmNum = new int[MCFacade.Instance().GetBusAmount()];
		}
		return alarmNum;
	}
	
	/**
	 * Dropping both arrays makes the next getter call allocate zeroed arrays sized from the
	 * facade's current bus and device counts.
	 */
	public void SetAlarmNum() {
		alarmNum = null;
		alarmFlag = null;
	
	}
	

	// 获取协议版本号
	public String GetVersion() {
		// Joins the low byte of DEV_VERSION_H, DEV_VERSION_L shifted right 8, and the low byte of
		// DEV_VERSION_L. For example, H=0x0102 and L=0x0304 give "2.3.4".
		return new StringBuilder()
			.append(mapParms.get("DEV_VERSION_H") & 0xFF).append(".") 
			.append(mapParms.get("DEV_VERSION_L") >> 8).append(".") 
			.append(mapParms.get("DEV_VERSION_L") & 0xFF).toString();
	}
	
	// 获取设备配置接口
	@Override
	protected IConfigure GetCfg() {
		// Only the first call loads PM.xml, reads the ctlReadParms child names, builds MapHexIndex
		// from them and seeds mapParms; later calls return the cached cfg.
		if(cfg==null)
		{
			cfg = new XmlMode();
			InputStream isCfgStream = SysSupport.GetInputStream("PM.xml");//这里在读取配置信息
			cfg.LoadCfgFile(isCfgStream);
			// 获取参数列表
			listParms = cfg.GetNodeChilds("ctlReadParms");
			// 加载参数到Map
			MapHexIndex = DeviceSupport.ReloadMapHexIndex(listParms, cfg);
			initMapParms(DeviceSupport.ListToMapParms(listParms));
		}
		return cfg;
		
	}
	@Override
	public void OnRecvFrame(int busNo,  int address,RecvResult result,int[] frameData) {
		// 如收到了控制器数据帧，更新参数
		if ( (result == RecvResult.Success )&&(254==address)) {   // 控制板地址 254 
			
				int sliceNum = Algorithm.CombineTwoBytes(frameData[0], frameData[1]);
				// frameData[2] carries the slice index, and only slice 3 is decoded into mapParms
				// through MapHexIndex.
				int sliceIndex = frameData[2];
				if(3==sliceIndex)
				{ 
				  DeviceSupport.DataToParmsNew(frameData, mapParms, MapHexIndex);  
				}
			
		}
		// 触发收帧事件
		if(frameData != null)
		{
			MCEvent me = new MCEvent(busNo, address,result,frameData);
			TrigEvent(me);
		}	
	}
	
	

	/**
	 * A worker thread is always started, whatever newThread is. It marks each pooled device Online
	 * before calling ResetFault, then turns off the fault LED, waits 50 ms and silences the alarm.
	 * The latches and counters below are cleared right away on the calling thread, possibly before
	 * the worker finishes.
	 */
	public void ResetAllFaults(boolean newThread) {
		Thread run = new Thread(){
			@Override
			public void run() {		
				for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
			        	IPM pm = (IPM) MCFacade.Instance().GetDevByList(i);
			        	if(pm != null){	
			        		MCFacade.Instance().GetDevByList(i).setDevStat(DeviceStat.Online);      //复位时设备立刻置为在线
			        		pm.ResetFault(false);
			        	}
			    }
				PMCTL.this.CTLFaultLed(false, false);
				try {
					// Spaces the LED-off and alarm-off writes to the board 50 ms apart.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				PMCTL.this.CTLAlarm(false, false);
				}
		};
		run.start();
		// Clearing the latches lets Exception record these faults again.
		mainBoard[0] =0;
		mainBoard[1] =0;
		mainBoard[2] =0;
		mainPowerFaultCnt = 0;
		batPowerFaultCnt = 0;
		busFault = false;
	}

	public void Version(){
		// Requests 2 registers starting at the DEV_VERSION_H address; the reply is decoded in
		// OnRecvFrame.
		int dataLen = GenReadFrameData(GetDeviceCfgNode("DEV_VERSION_H","hex"),"2", null);
		SendFrame(31, 0xFE, sendBuf, false,dataLen); 
	}
	
	public void SetCTLType(){   //设置从板数量
		String parmName = "00F8";
		List<String> listValue = new ArrayList<String>();
		listValue.add("1");
		// Writes "1" to register 00F8; AddBoardType sends the same frame.
		int dataLen = GenWriteFrameData(parmName,listValue, null);
		SendFrame(31, 0xFE, sendBuf, true,dataLen);
	}
	
	public void ResetBoard(){   //重启System
		// Writes the value 5 to the DO_STATUS_STA register.
		String parmName = GetDeviceCfgNode("DO_STATUS_STA","hex");
		List<String> listValue = new ArrayList<String>();
		listValue.add("5");
		int dataLen = GenWriteFrameData(parmName,listValue, null);
		SendFrame(31, 0xFE, sendBuf, true,dataLen);
	}
	
	
	/**
	 * Register 00F6 receives "0" here, "1" from BatOFF, and the caller's string from BatAndType.
	 */
	public void BatOn(){   //电池类型
		String parmName = "00F6";
		List<String> listValue = new ArrayList<String>();
		listValue.add("0");
		int dataLen = GenWriteFrameData(parmName,listValue, null);
		SendFrame(31, 0xFE, sendBuf, true,dataLen);
	}
	
	public void ReadBatAndType(){   //读取电池类型
		String parmName = "00F6";
		// Requests one register at 00F6.
		int dataLen = GenReadFrameData(parmName,"1", null);
		SendFrame(31, 0xFE, sendBuf, true,dataLen);
	}
	
	
	public void BatOFF(){   //电池类型 
		String parmName = "00F6";
		List<String> listValue = new ArrayList<String>();
		listValue.add("1");
		int dataLen = GenWriteFrameData(parmName,listValue, null);
		SendFrame(31, 0xFE, sendBuf, true,dataLen);
	}
	
	public void BatAndType(String Type){   //电池类型 
		String parmName = "00F6";
		List<String> listValue = new ArrayList<String>();
		listValue.add(Type);
		int dataLen = GenWriteFrameData(parmName,listValue, null);
		SendFrame(31, 0xFE, sendBuf, true,dataLen);
	}

	public void AddBoardType(){   //从板数量
		String parmName = "00F8";
		List<String> listValue = new ArrayList<String>();
		listValue.add("1");
		int dataLen = GenWriteFrameData(parmName,listValue, null);
		SendFrame(31, 0xFE, sendBuf, true,dataLen);
	}
	
	public void ChangeBaud(boolean onOff) {
		String parmName = "00F2";
		List<String> listValue = new ArrayList<String>();
		if(onOff)
			listValue.add("1");
		else
			listValue.add("0");
		// Writes "1" to register 00F2 when onOff is true and "0" otherwise.
		int dataLen = GenWriteFrameData(parmName,listValue, null);
		SendFrame(31, 0xFE, sendBuf, true,dataLen);
	}
	public void PWRReset(){
		List<String> listValue = new ArrayList<String>();
		listValue.add("1");
		// Writes "1" to POWER_STA and then, 50 ms later, the same list to BAT_STA. After that it
		// clears the local fault flags, latches and counters.
		int dataLen = GenWriteFrameData(GetDeviceCfgNode("POWER_STA","hex"),listValue, null);
		SendFrame(31, 0xFE, sendBuf, false,dataLen);
		
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		dataLen = GenWriteFrameData(GetDeviceCfgNode("BAT_STA","hex"),listValue, null);
		SendFrame(31, 0xFE, sendBuf, false,dataLen);
		zhudian = true;
		beidian = true;
		duanlu = true;
		mainBoard[0] =0;
		mainBoard[1] =0;
		mainBoard[2] =0;
		mainPowerFaultCnt = 0;
		batPowerFaultCnt = 0;
		busFaultCnt =0;
		
	}
	
	public void AlarmLed(boolean act, boolean newThread) {
		// When the "demo" attribute is "Y", only the act=false write is sent. Otherwise act=true
		// writes the fireLed value to D_DO_MASK1_STA, and act=false writes it to D_DO_MASK0_STA.
		if(!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y")){//非演示模式
			if(act) {
				String parmName = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
				List<String> listValue = new ArrayList<String>();
				listValue.add(GetDeviceCfgNode("D_DO_MASK1_STA", "fireLed"));
				int dataLen = GenWriteFrameData(parmName,listValue, null);
				SendFrame(31, 0xFE, sendBuf, newThread,dataLen);
			}
			else {
				String parmName = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
				List<String> listValue = new ArrayList<String>();
				listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "fireLed"));
				int dataLen = GenWriteFrameData(parmName,listValue, null);
				SendFrame(31, 0xFE, sendBuf, newThread,dataLen);
			}
		}else{
			if(!act){
				String parmName = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
				List<String> listValue = new ArrayList<String>();
				listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "fireLed"));
				int dataLen = GenWriteFrameData(parmName,listValue, null);
				SendFrame(31, 0xFE, sendBuf, newThread,dataLen);
			}
		}
	}
	
	public void ProgramExit(boolean act, boolean newThread) {  
		// Follows the same demo and mask-register pattern as AlarmLed, but with the closeLed
		// value.
		if(!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y")){//非演示模式
			if(act) {
				String parmName = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
				List<String> listValue = new ArrayList<String>();
				listValue.add(GetDeviceCfgNode("D_DO_MASK1_STA", "closeLed"));
				int dataLen = GenWriteFrameData(parmName,listValue, null);
				SendFrame(31, 0xFE, sendBuf, newThread,dataLen);
			}
			else {
				String parmName = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
				List<String> listValue = new ArrayList<String>();
				listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "closeLed"));
				int dataLen = GenWriteFrameData(parmName,listValue, null);
				SendFrame(31, 0xFE, sendBuf, newThread,dataLen);
			}
		}else{
			if(!act){
				String parmName = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
				List<String> listValue = new ArrayList<String>();
				listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "closeLed"));
				int dataLen = GenWriteFrameData(parmName,listValue, null);
				SendFrame(31, 0xFE, sendBuf, newThread,dataLen);
			}
		}
	}
	
	public void OpenDO(boolean newThread) {
		// Sends the fixed value "80" to D_DO_MASK1_STA; CloseDO sends it to D_DO_MASK0_STA. Both
		// do nothing in demo mode.
		if(!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y")){//非演示模式
			String parmName = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
			List<String> listValue = new ArrayList<String>();
			listValue.add("80");
			int dataLen = GenWriteFrameData(parmName,listValue, null);
			SendFrame(31, 0xFE, sendBuf, newThread,dataLen);
		}
	}
	public void CloseDO(boolean newThread) {
		if(!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y")){//非演示模式
			String parmName = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
			List<String> listValue = new ArrayList<String>();
			listValue.add("80");
			int dataLen = GenWriteFrameData(parmName,listValue, null);
			SendFrame(31, 0xFE, sendBuf, newThread,dataLen);
		}
	}

	@Override
	public void FireAlarm(boolean newthread) {
		
	}
	
	@Override
	protected void FaultLed(boolean act,boolean newThread) {
		// Uses the same mask-register pattern with the faultLed value, and has no demo-mode check.
		if(act) {
			String parmName = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
			List<String> listValue = new ArrayList<String>();
			listValue.add(GetDeviceCfgNode("D_DO_MASK1_STA", "faultLed"));
			int dataLen = GenWriteFrameData(parmName,listValue, null);
			SendFrame(31, 0xFE, sendBuf, newThread,dataLen);
		}
		else {
			String parmName = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
			List<String> listValue = new ArrayList<String>();
			listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "faultLed"));
			int dataLen = GenWriteFrameData(parmName,listValue, null);
			SendFrame(31, 0xFE, sendBuf, newThread,dataLen);
		}
	}

	@Override
	protected void Alarm(boolean hoot,boolean newThread) {
		// Uses the same mask-register pattern with the buzzer value: hoot=true goes to MASK1 and
		// false goes to MASK0.
		if(hoot) {
			String parmName = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
			List<String> listValue = new ArrayList<String>();
			listValue.add(GetDeviceCfgNode("D_DO_MASK1_STA", "buzzer"));
			int dataLen = GenWriteFrameData(parmName,listValue, null);
			SendFrame(31, 0xFE, sendBuf, newThread,dataLen);
		}
		else {
			String parmName = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
			List<String> listValue = new ArrayList<String>();
			listValue.add(GetDeviceCfgNode("D_DO_MASK0_STA", "buzzer"));
			int dataLen = GenWriteFrameData(parmName,listValue, null);
			SendFrame(31, 0xFE, sendBuf, newThread,dataLen);
		}
	}
	
	public void SelfTest(boolean newThread) {
		List<String> listValue = new ArrayList<String>();
		// Writes the selfTest attribute value to the SYS_CONTROL register.
		listValue.add(GetDeviceCfgNode("SYS_CONTROL", "selfTest"));
		int dataLen = GenWriteFrameData(GetDeviceCfgNode("SYS_CONTROL", "hex"),listValue, null);
		SendFrame(31, 0xFE, sendBuf, newThread,dataLen);
	}
	
	// 查询主控板静态参数
	@Override
	public void ReadCTLStat(boolean newThread) {
		// Requests 4 registers starting at the CAN_STA address.
		int dataLen = GenReadFrameData(GetDeviceCfgNode("CAN_STA", "hex"),"4", null);
		SendFrame(31, 0xFE, sendBuf, newThread,dataLen);
	}

	@Override
	protected void Exception(FaultType faultType) {
		// Saves each fault type and counts it in monitorfault once, only while its latch is 0. For
		// example, two MAINPWRFAULT calls in a row leave monitorfault at 1.
		ExceptionEvents ee = new ExceptionEvents();
		ee.setBusNo(31);
		ee.setAddress(0xFE);
		ee.setExceptionType("故障");
		switch (faultType){
	    		case MAINPWRFAULT:
	    			ee.setExceptionContent("主电故障");
	    			if(mainBoard[0] != 1){
	    				mainBoard[0] = 1;
	    				monitorfault += 1;
	    				ee.SaveException();
	    				zhudian = false;
	    			}
	    		
	    			break;
	    		case BATPWRFAULT:
	    			ee.setExceptionContent("备电故障");
	    			if(mainBoard[1] != 1){
	    				mainBoard[1] = 1;
	    				monitorfault += 1;
	    				ee.SaveException();
	    				beidian = false;
	    			}
	    			
	    			break;
	    		case BUSFAULT:
	    			ee.setExceptionContent("通信短路故障");
	    			if(mainBoard[2] != 1){
	    				mainBoard[2] = 1;
	    				monitorfault += 1;
	    				ee.SaveException();
	    				duanlu = false;
	    			}
	    			
	    			break;
	    		default:
	    			break;
	    	}
		
	}
	
	
	@Override
	protected void RecvFrame(int BusNo, int Address, RecvResult result, int[] data) {
		
	}

	
	@Override
	public boolean MainPWRFault() {
		// A POWER_STA value of 0 means a fault, and a missing key reports no fault. BatPWRFault
		// applies the same rule to BAT_STA.
		return mapParms.containsKey("POWER_STA") ? mapParms.get("POWER_STA").equals(Integer.valueOf(0)) : false;
	}

	@Override
	public boolean BatPWRFault() {
		return mapParms.containsKey("BAT_STA") ? mapParms.get("BAT_STA").equals(Integer.valueOf(0)) : false;
	}

	@Override
	public boolean BusFault() {
		// Any nonzero CAN_STA value counts as a bus fault.
		return mapParms.containsKey("CAN_STA") ? !mapParms.get("CAN_STA").equals(0) : false;
	}

	@Override
	public boolean GetAlarmState() {
		return false;
	}

	//获取通信板状态
	@Override
	public boolean GetConnectionState()
	{
		boolean state=false;
		// Returns true at the first pooled device that is Online, and false when none is or the
		// pool is empty.
		for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
        	Device dev= MCFacade.Instance().GetDevByList(i);
        	IPM devpm=(IPM) dev;
        	if(dev.getDevStat()==DeviceStat.Online)
        	{
        		state=true;
				break;
        	}
        }
		return state;
	}
	
	@Override
	public boolean GetDevicesState()
	{
		return false;
	}
	
	//控制器检测
	@Override
	protected void CTLOtherCheck() {
		// Unboxing requires DI_STATUS_STA to be present in mapParms.
		int restart = mapParms.get("DI_STATUS_STA");
		if((restart & 0x0010) == 0x0010) { // 状态位4置位时重启控制板与系统
			ResetBoard();
			execCommand("reboot");
		}
	}
	
	public void IncAlarmNum(int busNo, int address) {
        int[] f = GetAlarmFlag();
        // Devices use a slot stride of 128 per bus. For example, bus 2 address 5 gives (1*128)+4 =
        // 132. Slots that are already flagged or out of range are ignored, so each device is
        // counted once until cleared.
        int sn =(busNo-1)*128+address-1;
        if(sn>=0 && sn< f.length && f[sn]==0) {
        	f[sn] = 1;
        	GetAlarmNum()[busNo-1]++;
        }
    }
    public void ClearAlarmNum() {
    	int i;
    	// Calling the getters first makes sure both arrays exist before the fields are written
    	// directly.
    	for(i=0;i<GetAlarmFlag().length;i++)
    		alarmFlag[i]=0;
    	for(i=0;i<GetAlarmNum().length;i++)
    		alarmNum[i]=0;
    }
	public void DescAlarmNum(int busno, int address) {
		// Decrements only when the slot is flagged, so repeat calls cannot push the bus count
		// below its flagged devices.
		if(GetAlarmFlag()[(busno-1)*128+address-1]!=0)
		{
			GetAlarmNum()[busno-1]--;
			GetAlarmFlag()[(busno-1)*128+address-1]=0;
		}
	}
	
	public int GetAlarmNum(int busno) {
    	// busno is 1-based.
    	return GetAlarmNum()[busno-1];
    }

	@Override
	protected void DescFaultCnt(FaultType faultType) {
		
		
	}

	
	/**
     * 执行命令
     * @param command
     */
	private void execCommand(String command) {
        // Opens an su shell, then writes the command followed by "exit" to its stdin. It does not
        // wait for the process, and any exception is only printed.
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
