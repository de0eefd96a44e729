/*
 * Drives a fire-alarm host controller board over a framed bus. Each command builds a read, write
 * or notify frame into sendBuf, using register names looked up in the FDM.xml configuration, and
 * sends it with SendFrame; RecvFrame copies read replies back into mapParms. Power, battery and
 * bus checks, version text and clock text are all derived from those decoded parameters. Exception
 * and DescFaultCnt latch each host fault in mainBoard and keep monitorfault in step. Boolean flags
 * such as islighting, isalarming and isdooropen let several commands skip a repeat, and
 * ResetAllFaults clears them along with every loop-card node on a background thread.
 */
package com.talderia.lm;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talderia.lm.entities.ExceptionEvents;
import com.talderia.lmsys.MainActivity;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.components.XmlMode;
import com.talderia.mcframe.device.CTL;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.DeviceSupport;
import com.talderia.mcframe.support.RecvResult;
import com.talderia.mcframe.support.SysSupport;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FDMCTL extends CTL
{

	/**
	 * Shared by all instances. GetCfg fills cfg, listParms and MapHexIndex on its first call, and
	 * RecvFrame later needs MapHexIndex to map reply data onto parameter names.
	 */
	protected static IConfigure cfg;
    protected static List<String> listParms;
    @SuppressLint("UseSparseArrays")
    protected static Map<Integer, String> MapHexIndex;

    // 火警联动状态
	private boolean fireAllowed = true;
	// 火警联动间隔
	private int fireInvl = 10;
	// 监管故障
	private int monitorfault = 0;

	private int fireCtlCnt;
	// 火警是否已发生
	private boolean fireHappened;

	// 是否小屏
	private boolean isSmallScreen = false;

	// 是否发送设备信息
	public boolean infoSend = true;

	// 主机模块监测异常
    public int[] mainBoard = new int[3];

	/**
	 * Formats MainActivity.date into happenTime when Exception first records a host fault.
	 */
	private SimpleDateFormat dateFormatyd = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public String happenTime;

	public int ctlState;

	// --------------------------------------Group State----------------------------------------------

    public boolean isSmallScreen() {
        return isSmallScreen;
    }

    public void setSmallScreen(boolean isSmallScreen) {
        this.isSmallScreen = isSmallScreen;
    }

	// --------------------------------------Fire
	// Linkage------------------------------------------------
	// 火警handler
	private Handler handlerFire;
    // 复位handler
    private Handler resetHandler;

	public void SetResetHandler(Handler resetHandler) {
		this.resetHandler = resetHandler;
	}


	
	public boolean GetFireAllowed() {
		return fireAllowed;
	}

	public void SetFireHandler(Handler handler) {
		handlerFire = handler;
	}

	/**
	 * Count of host faults currently latched by Exception; DescFaultCnt lowers it and
	 * resetMonitorfault zeroes it.
	 */
	public int getMonitorfault() {
		return monitorfault;
	}

	public void resetMonitorfault() {
		monitorfault = 0;
	}

	public String GetVersion() {
        // Takes the low byte of DEV_VERSION_H, then the high and low bytes of DEV_VERSION_L; for
        // example H = 0x0102 and L = 0x0305 give "2.3.5". The values come from the read sent by
        // Version.
        return String.valueOf(mapParms.get("DEV_VERSION_H") & 0xFF) + "."
                + (mapParms.get("DEV_VERSION_L") >> 8) + "."
                + (mapParms.get("DEV_VERSION_L") & 0xFF);
    }

	public String GetSystemTime() {
        String time;
        // A zero SYSTIME1 is treated as no time read yet and yields "error".
        if (mapParms.get("SYSTIME1") == 0) {
            time = "error";
        } else {
            // Each SYSTIME word packs two fields, high byte then low byte: SYSTIME1 holds the year
            // offset from 2000 and the month, SYSTIME2 the day and hour, SYSTIME3 the minute and
            // second; e.g. SYSTIME2 = 0x0E0A gives day 14, hour 10.
            int y = mapParms.get("SYSTIME1") >> 8;
            int m = mapParms.get("SYSTIME1") & 0xFF;
            int d = mapParms.get("SYSTIME2") >> 8;
            int h = mapParms.get("SYSTIME2") & 0xFF;

            int Min = mapParms.get("SYSTIME3") >> 8;
            int s = mapParms.get("SYSTIME3") & 0xFF;
            Calendar calendar = Calendar.getInstance();
            // Calendar months are zero-based, hence m - 1; the result is then formatted as
            // yyyyMMdd.HHmmss.
            calendar.set(2000 + y, m - 1, d, h, Min, s);
            SimpleDateFormat dtf = new SimpleDateFormat("yyyyMMdd.HHmmss");
            time = dtf.format(calendar.getTime());
        }
        return time;
	}

	public void SetFireAllowed(String value) {
		// Only "N" disables linkage; "Y", null and any other text leave it enabled.
		if ("Y".equals(value))
			fireAllowed = true;
		else if ("N".equals(value))
			fireAllowed = false;
		else
			fireAllowed = true;
	}

	public void setFireInvl(int invl) {
		fireInvl = invl;
	}

	/**
	 * 加载系统配置文件
	 */
	@Override
	public IConfigure GetCfg() {
        // One-time load into the static fields; later calls from any instance return the cached
        // cfg without re-reading FDM.xml or calling initMapParms again.
        if (cfg == null) {
            cfg = new XmlMode();
            InputStream isCfgStream = SysSupport.GetInputStream("FDM.xml");
            cfg.LoadCfgFile(isCfgStream);

            listParms = cfg.GetNodeChilds("ctlReadParms");
            // The hex-index map is derived from the ctlReadParms node list, so listParms must be
            // loaded first.
            MapHexIndex = DeviceSupport.ReloadMapHexIndex(listParms, cfg);

			initMapParms(DeviceSupport.ListToMapParms(listParms));
		}
		return cfg;
	}

    @Override
    public void RecvFrame(int subAddr, int recvAddr, RecvResult result, int[] frame) {
        // Only successful replies received on address 254 whose function byte frame[2] is 3 are
        // decoded; DataToParmsNew writes their values into mapParms through MapHexIndex, and
        // everything else is ignored.
        if (result == RecvResult.Success) {
            if (254 == recvAddr) {
                Algorithm.CombineTwoBytes(frame[0], frame[1]);
                switch (frame[2]) {
                    case 3:
                        DeviceSupport.DataToParmsNew(frame, mapParms, MapHexIndex);
                        break;
                    default:
                        break;
                }
            }
        }
    }

	/**
	 * 设置类型
	 */
	public void SetCTLType() {
		// Writes 3 to register 00F8; AddBoardType writes 2 to the same register.
		String key = "00F8";
		List<String> values = new ArrayList<String>();
		values.add("3");
		int len = GenWriteFrameData(key, values, null);
		SendFrame(31, 254, sendBuf, false, len);
	}

	public void BatOn() {
		// BatOn writes 0 and BatOFF writes 1 to register 00F6, while BatAndType writes the
		// caller's value there as given.
		String key = "00F6";
		List<String> values = new ArrayList<String>();
		values.add("0");
		int len = GenWriteFrameData(key, values, null);
		SendFrame(31, 254, sendBuf, false, len);
	}

	public void BatOFF() {
		String key = "00F6";
		List<String> values = new ArrayList<String>();
		values.add("1");
		int len = GenWriteFrameData(key, values, null);
		SendFrame(31, 254, sendBuf, false, len);
	}

	// 发送备电与类型命令
	public void BatAndType(String type) {
		String key = "00F6";
		List<String> values = new ArrayList<String>();

		values.add(type);
		int len = GenWriteFrameData(key, values, null);
		SendFrame(31, 254, sendBuf, false, len);
	}

	/**
	 * 增加扩展板的类型
	 */
	public void AddBoardType() {
		String key = "00F8";
		List<String> values = new ArrayList<String>();
		values.add("2");
		int len = GenWriteFrameData(key, values, null);
		SendFrame(31, 254, sendBuf, false, len);
	}
	
	/**
	 * 读系统时间
	 */
	public void ReadSystemTime(boolean reLaunch) {
		// Requests a count of 3 starting at SYSTIME1, matching the three SYSTIME words that
		// GetSystemTime reads.
		String key=GetDeviceCfgNode("SYSTIME1", "hex");
		int len=GenReadFrameData(key,"3", null);
		SendFrame(31, 254, sendBuf, reLaunch, len);
	}
	
	public void SetSystemTime(int y,int m,int d,int h,int Min,int s){
		String key = "00FC";
		List<String> values = new ArrayList<String>();
		// Uses the same two-fields-per-word layout that GetSystemTime decodes; for example Min =
		// 30 and s = 5 give 30 << 8 | 5 = 0x1E05.
		values.add(Algorithm.WordToHexString(y<<8|m));
		values.add(Algorithm.WordToHexString(d<<8|h));
		values.add(Algorithm.WordToHexString(Min<<8|s));
		int len=GenWriteFrameData(key,values,null);
		SendFrame(31,254,sendBuf,false,len);
	}
	// 读总线状态与系统标志
	@Override
	public void ReadCTLStat(boolean reLaunch) {
		// Two separate reads, each built into sendBuf just before its SendFrame: a count of 4 from
		// CAN_STA and 1 from ADD_SYS_FLAG, the flag word that CTLOtherCheck inspects.
		String key=GetDeviceCfgNode("CAN_STA", "hex");
		int len=GenReadFrameData(key,"4", null);
		SendFrame(31, 254, sendBuf, reLaunch, len);
		
		key=GetDeviceCfgNode("ADD_SYS_FLAG","hex");
		len=GenReadFrameData(key,"1", null);
		SendFrame(31, 254, sendBuf, reLaunch, len);
	}
    
    public void ChangeBaud(boolean reset){
		String key = "00F2";
		List<String> values = new ArrayList<String>();
		// reset selects value 0; otherwise 1 is written to register 00F2.
		if(reset){
			values.add("0");
		}else{
			values.add("1");
		}
		int len = GenWriteFrameData(key, values, null);
		SendFrame(31, 254, sendBuf, false, len);
	}
	
	public void ResetAllFaults() {
		// Runs on its own thread because it sleeps for over 3 seconds. Monitoring is suspended for
		// the whole reset and resumed only at the end, after the node loop and the
		// NotifyResetFault broadcast.
		Thread run = new Thread() {
			DeviceNode dn;

			public void run() {
				MCFacade.Instance().MonitorSuspend();
                // Clearing these flags first means the next FireAlarm, DoorOpenLed(true) or
                // FaultLed(true) call is sent again rather than skipped as a repeat.
                isfirehappening = false;
                isalarming = false;
                issoundoff = false;
                isdooropen = false;
                isfaulting = false;
                isdoopening = false;
				try {
					Thread.sleep(3000);
					CTLFaultLed(false, false);
					Thread.sleep(10);
					// FireLedCtl turns the LED off only if islighting or istwinkling is still set,
					// since it skips turning off an LED it has not recorded as on.
					FireLedCtl(LEDStat.LIGHT, false, false);
					Thread.sleep(10);
					SoundOffLed(false, false);
					Thread.sleep(10);
					CloseDO(false);
					CTLAlarm(false, false);
					// Every pooled device is cast to LoopCard, so the pool is expected to hold
					// only loop cards. Each card and each of its nodes is returned to a normal,
					// online, fault-free state.
					for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
						((LoopCard) MCFacade.Instance().GetDevByList(i)).isclosing = false;
						((LoopCard) MCFacade.Instance().GetDevByList(i)).ClearState();
						MCFacade.Instance().GetDevByList(i).setDevStat(DeviceStat.Online);
                        ((LoopCard) MCFacade.Instance().GetDevByList(i)).NotifyResetFault(true);

						Iterator<Map.Entry<Integer, DeviceNode>> itdevicenode = ((LoopCard) MCFacade.Instance().GetDevByList(i)).getDeviceNodes().entrySet()
								.iterator();
						while (itdevicenode.hasNext()) {
							Map.Entry<Integer, DeviceNode> entry = itdevicenode.next();
							dn = entry.getValue();
							dn.setClosing(false);
							dn.lmStat = LMStat.NORMAL;
							dn.setLastStatus(-1);
							dn.setDisconnect(false);
							dn.hasfault = false;
							dn.hasalarm = false;
							dn.offline = false;
							dn.ResetFaultCount();
							dn.ResetChAttrState();
						}
					}
					Thread.sleep(50);
					NotifyResetFault();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				MCFacade.Instance().MonitorResume();
			}
		};
		run.start();
	}

	/**
	 * 打开接点输出
	 */
    public void OpenDO(boolean reLaunch) {
		// In demo mode (the "demo" attribute value is "Y") the contact output is left untouched,
		// and isdoopening is not changed either.
		if (MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
			return;
        isdoopening = true;
        String key = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
		List<String> values = new ArrayList<String>();
		// The same value 80 goes to D_DO_MASK1_STA to open and to D_DO_MASK0_STA to close, so the
		// register name selects the action, not the value.
		values.add("80");
		int len = GenWriteFrameData(key, values, null);
		SendFrame(31, 254, sendBuf, reLaunch, len);
	}

	/**
	 * 关闭接点输出
	 */
	public void CloseDO(boolean reLaunch) {
		if (MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
			return;
        isdoopening = false;
        String key = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
		List<String> values = new ArrayList<String>();
		values.add("80");
		int len = GenWriteFrameData(key, values, null);
		SendFrame(31, 254, sendBuf, reLaunch, len);
	}

	/***
	 * 火警联动
	 * 
	 * @param flag
	 *            true 为打开 false为关闭
	 */
    public void FireCtl(final boolean flag) {
		// Runs off the caller's thread because of the sleeps. The fire LED is lit first in both
		// branches, and that write is sent only if the LED is not already lit.
		Thread run = new Thread() {
			public void run() {
				FireLedCtl(LEDStat.LIGHT, true, false);
                if (flag) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					NotifyFireOn();
					for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
						LoopCard dev = ((LoopCard) MCFacade.Instance().GetDevByList(i));
						Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<Integer, DeviceNode> entry = it.next();
							DeviceNode deviceNode = entry.getValue();
							// Nodes whose type ID has bit 1 set (typeID & 2) are left alone; all
							// others are marked as closing.
							if ((deviceNode.getTypeID() & 2) == 2)
								continue;
							deviceNode.setClosing(true);
						}
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// FireAlarm still pings the light handler but returns without writing if
					// isalarming is already set.
					FireAlarm(false);// 声光		
				} else {
                    // Release is acted on only when fireHappened is false. It saves an event
                    // record and starts ResetAllFaults on yet another thread, so the
                    // CTLAlarm(false) call below runs before that reset finishes.
                    if (!fireHappened) {
						ExceptionEvents ee = new ExceptionEvents();
						ee.setBusNo(31);
						ee.setAddress(254);
						ee.setExceptionType("事件");
						ee.setExceptionContent("消防联动解除");
						ee.SaveException();
						ResetAllFaults();
						CTLAlarm(false, false);
					}
				}
			}
		};
		run.start();
	}

	/**
	 * 通知其他有消防联动
	 */
	public void NotifyFireOn() {
		// All three notify methods send a notify frame for word 0x300 through SendFrame(1, 255),
		// differing only in the value: 2 for fire on, 8 for fault reset and 4 for reset. Only this
		// one passes true as reLaunch.
		List<String> values = new ArrayList<String>();
		values.add("2");
		int len = GenNotifyFrameData(Algorithm.WordToHexString(0x300), values, null);
		SendFrame(1, 255, sendBuf, true, len);
	}
	/**
	 * 通知其他可以复位
	 */
	public void NotifyResetFault() {
		List<String> values = new ArrayList<String>();
		values.add("8");
		int len = GenNotifyFrameData(Algorithm.WordToHexString(0x300), values, null);
		SendFrame(1, 255, sendBuf, false, len);
	}

	/**
	 * 通知其他可以复位
	 */
	public void NotifyReset() {
		List<String> values = new ArrayList<String>();
		values.add("4");
		int len = GenNotifyFrameData(Algorithm.WordToHexString(0x300), values, null);
		SendFrame(1, 255, sendBuf, false, len);
	}

	/**
	 * 广播自检
	 */
	public void SelfTest() {
		String key=GetDeviceCfgNode("SYS_CONTROL", "hex");
		List<String> values = new ArrayList<String>();
		// SelfTest writes the selfTest value configured for SYS_CONTROL, whereas ResetBoard writes
		// the literal 5 to the same register.
		values.add(GetDeviceCfgNode("SYS_CONTROL", "selfTest"));
		int len=GenWriteFrameData(key,values,null);
		SendFrame(31, 254, sendBuf, false, len);
	}
	
	/**
	  * 复位主板
	 */
	public void ResetBoard() {
		String key=GetDeviceCfgNode("SYS_CONTROL", "hex");
		List<String> values = new ArrayList<String>();
		values.add("5");
		int len=GenWriteFrameData(key,values,null);
		SendFrame(31, 254, sendBuf, false, len);
	}
	
	/**
	 * 读版本命令
	 */
	public void Version(){
		// Reads a count of 2 starting at DEV_VERSION_H, the two words that GetVersion formats.
		String key=GetDeviceCfgNode("DEV_VERSION_H", "hex");
		int len=GenReadFrameData(key,"2",null);
		SendFrame(31,254,sendBuf,false,len);
	}
	
	
	/**
	 * 报警
	 * 
	 * @param reLaunch
	 *            启动新线程
	 */
	@Override
	public void FireAlarm(boolean reLaunch) {
		// The light handler is signalled on every call, even when the alarm is already sounding
		// and the write below is skipped.
		if (MCFacade.Instance().GetLightHandler() != null)
			MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);

		if (isalarming)
			return;
        // Setting isfirehappening makes a later FireLedCtl(TWINKLE, true) send 50 as its first
        // value instead of the configured fireLedTwinkle value.
        isfirehappening = true;
        List<String> values = new ArrayList<String>();
		values.add(GetDeviceCfgNode("DO_NOT_STA", "buzzer"));
		int len = GenWriteFrameData(GetDeviceCfgNode("DO_NOT_STA", "hex"), values, null);
		SendFrame(31, 254, sendBuf, reLaunch, len);
	}

	/**
	 * 外接灯光输出
	 * 
	 * @param action
	 *            true 写 D_DO_MASK1_STA，false 写 D_DO_MASK0_STA
	 * @param reLaunch
	 *            启动新线程
	 */
	public void CloseLedCtl(boolean action, boolean reLaunch) {
		if (MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
			return;
		String valueName;
		String parmName;
		// Both branches write the closeLed value; only the register differs, D_DO_MASK1_STA versus
		// D_DO_MASK0_STA.
		if (action) {
			parmName = "D_DO_MASK1_STA";
			valueName = "closeLed";
		} else {
			parmName = "D_DO_MASK0_STA";
			valueName = "closeLed";
		}
		List<String> values = new ArrayList<String>();
		values.add(GetDeviceCfgNode(parmName, valueName));
		int len = GenWriteFrameData(GetDeviceCfgNode(parmName, "hex"), values, null);
		SendFrame(31, 254, sendBuf, reLaunch, len);
	}
	
	/**
	 * 关闭火警指示
	 */
	public void CloseFireLedCtl(LEDStat stat, boolean action, boolean reLaunch) {
		// Writes the fireLed value to D_DO_MASK0_STA and clears both LED flags, so the next
		// FireLedCtl on request is sent rather than skipped.
		String parmName;
			parmName = "D_DO_MASK0_STA";
		islighting = false;
		istwinkling = false;
		String valueName = "fireLed";
		List<String> values = new ArrayList<String>();
		values.add(GetDeviceCfgNode(parmName, valueName));
		int len = GenWriteFrameData(GetDeviceCfgNode(parmName, "hex"), values, null);
		SendFrame(31, 254, sendBuf, reLaunch, len);
	}
	/**
	 * Sends the same write but leaves islighting and istwinkling as they were, so FireLedCtl keeps
	 * treating the LED as still in its earlier state.
	 */
	public void CloseFireLedCtl() {
		String parmName;
		parmName = "D_DO_MASK0_STA";
		String valueName = "fireLed";
		List<String> values = new ArrayList<String>();
		values.add(GetDeviceCfgNode(parmName, valueName));
		int len = GenWriteFrameData(GetDeviceCfgNode(parmName, "hex"), values, null);
		SendFrame(31, 254, sendBuf, false, len);
	}
    /**
     * These record the fire LED's last commanded mode; at most one of islighting and istwinkling
     * is true at a time, and FireLedCtl uses them to skip repeats.
     */
    private boolean islighting = false;
    private boolean istwinkling = false;
    private boolean issoundoff = false;
	/**
	 * 火警灯
	 * 
	 * @param stat   灯光状态，常亮或者闪烁
	 * @param act   开启或者关闭
	 * @param reLaunch    启动新线程
	 */
	public void FireLedCtl(LEDStat stat, boolean act, boolean reLaunch) {
		if (MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
			return;
		String valueName = null;
		String parmName;
		List<String> values;
		int len;
		// LIGHT on is skipped when the LED is already lit, LIGHT off is sent only when either mode
		// is active, and TWINKLE with act false sends nothing.
		if (stat == LEDStat.LIGHT) {
			if (act) {
				if (!islighting) {
					islighting = true;
					istwinkling = false;
					valueName = "fireLed";
					parmName = "D_DO_MASK1_STA";
					values = new ArrayList<String>();
					values.add(GetDeviceCfgNode(parmName, valueName));
					len = GenWriteFrameData(GetDeviceCfgNode(parmName, "hex"), values, null);
					SendFrame(31, 254, sendBuf, reLaunch, len);
				}
			} else {
				if (islighting || istwinkling) {
					islighting = false;
					istwinkling = false;
					valueName = "fireLed";
					parmName = "D_DO_MASK0_STA";
					values = new ArrayList<String>();
					values.add(GetDeviceCfgNode(parmName, valueName));
					len = GenWriteFrameData(GetDeviceCfgNode(parmName, "hex"), values, null);
					SendFrame(31, 254, sendBuf, reLaunch, len);
				}
			}
		} else if (stat == LEDStat.TWINKLE) {
			if (act) {
				if (!istwinkling) {
					istwinkling = true;
					islighting = false;
					parmName = "DO_NOT_STA";
					if (act)
						valueName = "fireLedTwinkle";
					values = new ArrayList<String>();
					// The twinkle write carries two values. The first is 50 while isfirehappening
					// is set and the configured fireLedTwinkle value otherwise; the second is
					// always 50.
					if(isfirehappening){
						values.add("50");
						}
					else
						{
						values.add(GetDeviceCfgNode(parmName, valueName));
						}
					values.add("50");
					len = GenWriteFrameData(GetDeviceCfgNode(parmName, "hex"), values, null);
					SendFrame(31, 254, sendBuf, reLaunch, len);
				}
			}
		}
	}

	/**
	 * 
	 * @return 主电异常
	 */
	@Override
	public boolean MainPWRFault() {
	    // Main power counts as faulty only when POWER_STA is present in mapParms and equals 0; a
	    // missing key means no fault.
	    return mapParms.containsKey("POWER_STA") && mapParms.get("POWER_STA") == 0;
	}

	/**
	 * 主电、备电状态复位
	 */
	public void PWRReset() {
		// The same list holding 1 is reused for both writes. Clearing the mainBoard latches lets
		// Exception record these faults again if they recur, while monitorfault is left as it is.
		List<String> values = new ArrayList<String>();
		values.add("1");
		int len = GenWriteFrameData(GetDeviceCfgNode("POWER_STA", "hex"), values, null);
		SendFrame(31, 254, sendBuf, false, len);

		len = GenWriteFrameData(GetDeviceCfgNode("BAT_STA", "hex"), values, null);
		SendFrame(31, 254, sendBuf, false, len);

        mainBoard[0] = 0;
        mainBoard[1] = 0;
        mainBoard[2] = 0;
        mainPowerFaultCnt = 0;
        batPowerFaultCnt = 0;
        busFaultCnt = 0;
    }
	/**
	 * 
	 * @return 备电异常
	 */
    @Override
    public boolean BatPWRFault() {
        return mapParms.containsKey("BAT_STA") && mapParms.get("BAT_STA") == 0;
    }
	/**
	 * 
	 * @return 总线异常
	 */
    @Override
    public boolean BusFault() {
        // Any nonzero CAN_STA value is a bus fault, the opposite sense to POWER_STA and BAT_STA,
        // where 0 is the fault.
        return mapParms.containsKey("CAN_STA") && !mapParms.get("CAN_STA").equals(0);
    }

	/** 返回状态 1 正常 2 主电 3 备电 */
	public int GetCtlState() {
		// Battery fault takes priority, so with both main and battery faults the result is 3, not
		// 2.
		if (BatPWRFault())
			return 3;
		else if (MainPWRFault())
			return 2;
		else
		{
            return 1;
        }
	}

	@Override
	protected void Exception(FaultType f) {
		ExceptionEvents ee = new ExceptionEvents();
		ee.setBusNo(31);
		ee.setAddress(254);
		ee.setExceptionType("故障");
		ee.setInstallPosition("主机");
		ee.setHappenTime(MainActivity.date);
		// mainBoard[0], [1] and [2] latch main-power, battery and bus faults, so each is saved and
		// timestamped once until DescFaultCnt or PWRReset clears it. monitorfault rises only
		// outside demo mode, but the record is saved in demo mode too.
		switch (f) {
			case MAINPWRFAULT:
				ee.setExceptionContent("主电故障");
                if (mainBoard[0] != 1) {
                    mainBoard[0] = 1;
                    happenTime = dateFormatyd.format(MainActivity.date);
					if (!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
						monitorfault++;
					ee.SaveException();
				}
				break;
			case BATPWRFAULT:
				ee.setExceptionContent("备电故障");
                if (mainBoard[1] != 1) {
                    mainBoard[1] = 1;
                    happenTime = dateFormatyd.format(MainActivity.date);
					ee.SaveException();
					if (!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
						monitorfault++;
				}
				break;
			case BUSFAULT:
				ee.setExceptionContent("通信线短路故障");
				if (mainBoard[2] != 1) {
					mainBoard[2] = 1;
					happenTime = dateFormatyd.format(MainActivity.date);
					ee.SaveException();
					if (!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
						monitorfault++;
				}
				break;
			default:
				break;
		}
	}

    private boolean isdooropen = false;
    private boolean isdoopening = false;
	public void DoorOpenLed(boolean b, boolean reLaunch) {
		List<String> values = null;
		String parmName;
		int len;
		// Each direction is sent only on a change of isdooropen, so repeated calls with the same b
		// send nothing.
		if (b) {
            if (!isdooropen) {
                isdooropen = true;
                parmName = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
                values = new ArrayList<String>();
				values.add(GetDeviceCfgNode("D_DO_MASK1_STA", "doorOpen"));
				len = GenWriteFrameData(parmName, values, null);
				SendFrame(31, 254, sendBuf, reLaunch, len);
			}
        } else {
            if (isdooropen) {
                isdooropen = false;
                parmName = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
                values = new ArrayList<String>();
				values.add(GetDeviceCfgNode("D_DO_MASK0_STA", "doorOpen"));
				len = GenWriteFrameData(parmName, values, null);
				SendFrame(31, 254, sendBuf, reLaunch, len);
			}
		}
	}

	// 主机消音灯
	public void SoundOffLed(boolean b, boolean reLaunch) {
		List<String> values = null;
		String parmName;
		int len;
		// Unlike the door LED, this keeps no flag and sends on every call; it writes the doorClose
		// value of the mask registers.
		if (b) {
			parmName = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
			values = new ArrayList<String>();
			values.add(GetDeviceCfgNode("D_DO_MASK1_STA", "doorClose"));
			len = GenWriteFrameData(parmName, values, null);
			SendFrame(31, 254, sendBuf, reLaunch, len);
		} else {
			parmName = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
			values = new ArrayList<String>();
			values.add(GetDeviceCfgNode("D_DO_MASK0_STA", "doorClose"));
			len = GenWriteFrameData(parmName, values, null);
			SendFrame(31, 254, sendBuf, reLaunch, len);
		}
	}

    private boolean isfaulting = false;
    // 故障灯
	@Override
    protected void FaultLed(boolean act, boolean reLaunch) {
        // Only switching on is suppressed when the LED is already on; switching off always sends
        // and clears isfaulting.
        if (act) {
            if (!isfaulting) {
                isfaulting = true;
                String parmName = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
                List<String> values = new ArrayList<String>();
				values.add(GetDeviceCfgNode("D_DO_MASK1_STA", "faultLed"));
				int len = GenWriteFrameData(parmName, values, null);
				SendFrame(31, 254, sendBuf, reLaunch, len);
			}
		} else {
            isfaulting = false;
            String parmName = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
            List<String> values = new ArrayList<String>();
			values.add(GetDeviceCfgNode("D_DO_MASK0_STA", "faultLed"));
			int len = GenWriteFrameData(parmName, values, null);
			SendFrame(31, 254, sendBuf, reLaunch, len);
		}
	}

    private boolean isalarming = false;
    private boolean isfirehappening = false;

    @Override
    protected void Alarm(boolean act, boolean reLaunch) {
		// Switching on resends sendBuf with the same len after a 20 ms pause and signals the light
		// handler between the two sends; setting isalarming makes FireAlarm skip its write.
		// Switching off records alarmOffTime.
		if (act) {
			Log.i("fdmctl", "alarm");
            isalarming = true;
            String parmName = GetDeviceCfgNode("D_DO_MASK1_STA", "hex");
            List<String> values = new ArrayList<String>();
			values.add(GetDeviceCfgNode("D_DO_MASK1_STA", "buzzer"));
			int len = GenWriteFrameData(parmName, values, null);
			SendFrame(31, 254, sendBuf, reLaunch, len);

			if (MCFacade.Instance().GetLightHandler() != null)
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
			try {
				Thread.sleep(20);
				SendFrame(31, 254, sendBuf, reLaunch, len);
			} catch (Exception e) {
			}
		} else {
            isalarming = false;
            alarmOffTime = System.currentTimeMillis();
            String parmName = GetDeviceCfgNode("D_DO_MASK0_STA", "hex");
            List<String> values = new ArrayList<String>();
			values.add(GetDeviceCfgNode("D_DO_MASK0_STA", "buzzer"));
			int len = GenWriteFrameData(parmName, values, null);
			SendFrame(31, 254, sendBuf, reLaunch, len);
		}
	}

	private long alarmOffTime = 0;

	@Override
	protected void CTLOtherCheck() {
		int stat = mapParms.get("DI_STATUS_STA");
		// Bit 0x10 of DI_STATUS_STA resets the board and then asks a root shell to reboot the
		// device.
		if ((stat & 0x10) == 0x10) {
			ResetBoard();
			execCommand("reboot");
		}

		// ADD_SYS_FLAG is tested bit by bit, so both actions can run: e.g. 0x06 signals
		// resetHandler (bit 0x02), then lights the sound-off LED and turns the controller alarm
		// off (bit 0x04).
		stat = mapParms.get("ADD_SYS_FLAG");
        if ((stat & 0x02) != 0) {
            if (resetHandler != null)
                resetHandler.sendEmptyMessage(0);
        }
        if ((stat & 0x04) != 0) {
			SoundOffLed(true, false);
			CTLAlarm(false, false);
		}
	}

	private void execCommand(String command) {
		try {
			// Starts su and writes the command followed by exit to its stdin. The process is not
			// waited on, and failures are only printed.
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	 public void LinkageOn() {
	        // handlerFire must be set through SetFireHandler before either linkage call. arg1 is 1
	        // for on and 2 for off, and only LinkageOn also triggers FireAlarm.
	        Message msg = new Message();
	        msg.arg1 = 1;
	        handlerFire.sendMessage(msg);
	        FireAlarm(false);
	    }
	        

	 public void LinkageOff()
	        {
	            Message msg = new Message();
	            msg.arg1 = 2;
	            handlerFire.sendMessage(msg);
	        }
	


	private Object faultobject = new Object();
	private Object alarmobject = new Object();

    private int[] faultFlag;
    private int[] faultNum;
    private int[] alarmFlag;
    private int[] alarmNum;

    @Override
    protected void DescFaultCnt(FaultType f) {
        // Clears the latch for the given fault so Exception can record it again. monitorfault is
        // lowered without going below 0, even for fault types that have no latch.
        switch (f) {
            case MAINPWRFAULT:
                this.mainBoard[0] = 0;
                break;
            case BATPWRFAULT:
                this.mainBoard[1] = 0;
                break;
            case BUSFAULT:
                this.mainBoard[2] = 0;
                break;
            default:
                break;
        }
        if (monitorfault > 0)
            monitorfault--;
    }
    
    @Override
    public boolean GetConnectionState() {
		// Returns true at the first node not marked disconnected; an empty pool, all nodes
		// disconnected, or any exception during the walk gives false.
		try {
			for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
				LoopCard dev = ((LoopCard) MCFacade.Instance().GetDevByList(i));
				{
					Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<Integer, DeviceNode> entry = it.next();
						DeviceNode deviceNode = entry.getValue();
						if (!deviceNode.isDisconnect()) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

    @Override
    public boolean GetDevicesState() {
		// Returns false at the first node in FAULT or on any exception, and true otherwise,
		// including for an empty pool.
		try {
			for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
				LoopCard dev = ((LoopCard) MCFacade.Instance().GetDevByList(i));
				{
					Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<Integer, DeviceNode> entry = it.next();
						DeviceNode deviceNode = entry.getValue();
						if (deviceNode.lmStat == LMStat.FAULT) {
							return false;
						}
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public boolean GetFaultState() {
		// Same check as GetDevicesState, but serialized on faultobject, so only one caller at a
		// time walks the pool through this method.
		synchronized (faultobject) {
			try {
				for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
					LoopCard dev = ((LoopCard) MCFacade.Instance().GetDevByList(i));
					{
						Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<Integer, DeviceNode> entry = it.next();
							DeviceNode deviceNode = entry.getValue();
							if (deviceNode.lmStat == LMStat.FAULT) {
								return false;
							}
						}
					}
				}

			} catch (Exception e) {
				return false;
			}
			return true;
		}
	}

	@Override
	public boolean GetAlarmState() {
		// Returns false as soon as any node is in ALARM, or on an exception, so true means no node
		// is alarming. Calls are serialized on alarmobject.
		synchronized (alarmobject) {
			try {
				for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
					LoopCard dev = ((LoopCard) MCFacade.Instance().GetDevByList(i));
					{
						Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes().entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<Integer, DeviceNode> entry = it.next();
							DeviceNode deviceNode = entry.getValue();
							if (deviceNode.lmStat == LMStat.ALARM) {
								return false;
							}
						}
					}
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}
	}

}
