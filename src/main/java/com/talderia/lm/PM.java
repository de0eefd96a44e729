/*
 * Models a monitoring module on a device bus. It builds read and write frames for named parameters
 * from an XML configuration that is loaded once and shared, sends them, and decodes replies in
 * RecvFrame into mapParms. A read reply (function code 3) fills mapParms, then calls the
 * subclass's Recv, then CHAlarm, which turns the alarm bits into per-channel states in mapCHAttr
 * and a module state in pmStat. A write reply that echoes the reset register returns the module
 * and its channels to normal. A Fault result with no data records a wiring fault and drives the
 * controller's alarm outputs.
 */
package com.talderia.lm;

import android.annotation.SuppressLint;

import com.talderia.lm.entities.ExceptionEvents;
import com.talderia.lmsys.MainActivity;
import com.talderia.mcframe.MCEvent;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PM extends Device implements IPM {

	/**
	 * Created lazily by GetCfg on first use and then shared by every PM instance and subclass.
	 */
	protected static IConfigure cfg;
	@SuppressLint("UseSparseArrays")
	protected Map<Integer, CHAttr> mapCHAttr = new HashMap<>();// 通道信息表，map的key为chno
	private boolean hasreset = false;// 是否执行过复位指令
	/**
	 * Moves NORMAL to ALARM only from NORMAL, moves to FAULT from any state, and goes back to
	 * NORMAL only in OnResetFault.
	 */
	private LMStat pmStat = LMStat.NORMAL;
	private boolean isChanged = false;

	public PM() {
		super();
		// 需要额外增加int类型参数 电流通道数目;
		mapParms.put("ADD_CT", 1);
		// Calling GetCfg here loads PM.xml when the first instance is built; its readParms list
		// then seeds mapParms, next to the ADD_CT entry added above.
		if (GetCfg() != null)
			initMapParms(DeviceSupport
					.ListToMapParms(((PMCfg) GetCfg()).listParms));
	}

	@Override
	public void SyncParms(boolean newThread) {
		// Only raises the device's change flag by writing 1; the device is expected to pick up the
		// new settings itself.
		SetChangeFlag(newThread);

	}

	@Override
	public Map<Integer, CHAttr> getCHAttr() {
		return mapCHAttr;
	}

	@Override
	public LMStat getPMStat() {
		return this.pmStat;
	}

	@Override
	public boolean isAlarmAllowed() {
		// Expects ADD_Alarm to be in mapParms already; any nonzero value counts as allowed.
		return mapParms.get("ADD_Alarm") != 0;
	}

	@Override
	public boolean isBuzzerAllowed() {
		return mapParms.get("ADD_DEV_EN") != 0;
	}

	public void setPMStat(LMStat pmStat) {
		this.pmStat = pmStat;
	}

	// ================================================================
	@Override
	public void ReadCT(boolean newThread) {
		// Passes the parameter name itself, not its hex node, and asks for a count of 1.
		ReadParms("ADD_CT", "1", newThread);
	}

	@Override
	public void SetCT(boolean newThread) {
	}

	// ================================================================
	// 系统运行

	/**
	 * 读取告警范围
	 */
	@Override
	public void ReadAlarmRange(boolean newThread) {
		ReadParms("ADD_TYPE", "1F", newThread);
	}

	/**
	 * 读取版本号
	 */
	@Override
	public void Version(boolean newThread) {
		// Takes the register address from the hex attribute of ADD_Version and reads one unit; the
		// reply comes back later through RecvFrame.
		int dataLen = GenReadFrameData(
				GetDeviceCfgNode("ADD_Version", "hex"), "1", null);
		SendFrame(sendBuf, newThread, dataLen);
	}

	/**
	 * 实时监测
	 */
	@Override
	public void RealTimeMonitor(boolean newThread) {
		// Reads a block starting at ADD_AD1, with the count given as the string 1A.
		int dataLen = GenReadFrameData(
				GetDeviceCfgNode("ADD_AD1", "hex"), "1A", null);
		SendFrame(sendBuf, newThread, dataLen);
	}

	/**
	 * 检测模式
	 */
	@Override
	public void Detection(boolean newThread) {
		int dataLen = GenReadFrameData(
				GetDeviceCfgNode("ADD_TYPE", "hex"), "1", null);
		SendFrame(sendBuf, newThread, dataLen);
	}

	/**
	 * 故障复位
	 */
	@Override
	public void ResetFault(boolean newThread) {
		// The value written comes from the resetFault attribute of ADD_SYS_CONTROL; the device's
		// write echo is what triggers OnResetFault in RecvFrame.
		List<String> listValue = new ArrayList<String>();
		listValue.add(GetDeviceCfgNode("ADD_SYS_CONTROL", "resetFault"));

		int dataLen = GenWriteFrameData(
				GetDeviceCfgNode("ADD_SYS_CONTROL", "hex"), listValue, null);
		SendFrame(sendBuf, newThread, dataLen);
	}

	// ================================================================

	/**
	 * 读取参数
	 * 
	 * @param parmName
	 *            参数标识名
	 * @param parmCnt
	 *            参数数目
	 * @param newThread
	 *            如果使用新线程发送数据则填true
	 */
	@Override
	public void ReadParms(String parmName, String parmCnt, boolean newThread) {
		// GenReadFrameData fills the shared sendBuf and returns its length, so generating and
		// sending must stay in this order with no other frame built in between.
		int dataLen = GenReadFrameData(parmName, parmCnt, null);
		SendFrame(sendBuf, newThread, dataLen);
	}

	/**
	 * 设置参数，支持单个设置和多个设置
	 * 
	 * @param parmName
	 *            参数名
	 * @param listValue
	 *            参数值
	 * @param newThread
	 *            如果使用新线程发送数据则填true
	 */
	@Override
	public void SetParms(String parmName, List<String> listValue,
			boolean newThread) {
		// Works like ReadParms but builds a write frame from every value in listValue, which is
		// how one call sets one or several parameters.
		int dataLen = GenWriteFrameData(parmName, listValue, null);
		SendFrame(sendBuf, newThread, dataLen);

	}

	/**
	 * 接收数据
	 * 
	 * @param result
	 *            接收结果
	 * @param data
	 *            接收到的数据（切割后）
	 */
	@Override
	protected void RecvFrame(RecvResult result, int[] data) {

		MContext.Instance().GetDebugTools().Log("PM", "RecvFrame", "Start", 2);

		// In data, bytes 0 and 1 combine into the register address and byte 2 is the function
		// code.
		if (result == RecvResult.Success) {
			if (3 == data[2]) {// 读通讯
				// Parameters are updated before Recv and CHAlarm run, so both of them see the
				// fresh values.
				DeviceSupport.DataToParmsNew(data, mapParms,
						((PMCfg) GetCfg()).MapHexIndex);
				Recv();
				CHAlarm();
			} else if (16 == data[2]) {// 写通讯
				// Type ids 0x0D and 0x0E confirm a reset on register 0x015c; all other types use
				// 0x015e.
				if ((getTypeId() == 0x0D) || (getTypeId() == 0x0E)) {
					if (0x015c == Algorithm.CombineTwoBytes(data[0], data[1])) {
						OnResetFault();
					}
				} else {
					if (0x015e == Algorithm.CombineTwoBytes(data[0], data[1]))
					{
						OnResetFault();
					}
				}
			}
		} else if (data != null) {
			// 失败但带有数据时不记录故障
		} else if (result == RecvResult.Fault) {
			// Checks the controller's flags in order: if duanlu is false, a communication short is
			// recorded; otherwise a 24V short if is24Vshort is set; otherwise an open circuit.
			// Exactly one record is saved per fault.
			if (!((PMCTL) MCFacade.Instance().GetCTL()).duanlu) {
				ExceptionEvents ee = new ExceptionEvents();
				ee.setBusNo(getBusNo());
				ee.setTypeID(getTypeId());
				ee.setAddress(getAddress());
				ee.setInstallPosition(getPosition());
				ee.setExceptionType("故障");
				ee.setExceptionContent("通讯短路故障");
				ee.SaveException();
			} else if (((PMCTL) MCFacade.Instance().GetCTL()).is24Vshort) {
				ExceptionEvents ee = new ExceptionEvents();
				ee.setBusNo(getBusNo());
				ee.setTypeID(getTypeId());
				ee.setAddress(getAddress());
				ee.setInstallPosition(getPosition());
				ee.setExceptionType("故障");
				ee.setExceptionContent("24V短路故障");
				ee.SaveException();
			} else {
				ExceptionEvents ee = new ExceptionEvents();
				ee.setBusNo(getBusNo());
				ee.setTypeID(getTypeId());
				ee.setAddress(getAddress());
				ee.setInstallPosition(getPosition());
				ee.setExceptionType("故障");
				ee.setExceptionContent("断路故障");
				ee.SaveException();
			}
			// In demo mode (value Y) the record is still saved, but the fault count and alarm
			// outputs are skipped.
			if (!(MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))) {
				IncFaultNum(getBusNo(), getAddress());
				Alarm(false);
			}
		}
		// An event fires only when data is present, so a Fault result with no data never reaches
		// listeners.
		if (data != null) {
			MCEvent me = new MCEvent(getBusNo(), getAddress(), result, data);
			TrigEvent(me);

			MContext.Instance().GetDebugTools().Log("PM", "RecvFrame", "end", 2);
		}

	}

	/**
	 * Gives channels 1..maxVCH a value of one tenth of their ADD_AD reading; it does nothing
	 * unless maxVCH is between 1 and the channel count.
	 */
	protected void VoltageModel(int maxVCH) {
		if (maxVCH <= 0 || maxVCH > getCHAttr().size())
			return;

		int v = 0;
		float temp = 0;

		for (int i = 1; i <= maxVCH; i++) {
			if (getCHAttr().containsKey(i)) {
				// The map is looked up by key i, but the reading is taken by that entry's chNo.
				v = mapParms.get("ADD_AD"
						+ getCHAttr().get(i).chNo);
				CHAttr chAttr = getCHAttr().get(i);
				// For example, a reading of 2305 gives 230.5.
				temp = (float) (v / 10.0);
				chAttr.value = temp;
				getCHAttr().put(i, chAttr);
			}
		}
	}

	/**
	 * Blocks the calling thread for about 100 ms: it first calls OpenDO(false), then turns on the
	 * alarm, then the fault LED, with a 50 ms pause between steps.
	 */
	protected void Alarm(boolean newThread) {
		((PMCTL) MCFacade.Instance().GetCTL()).OpenDO(false);
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		MCFacade.Instance().GetCTL().CTLAlarm(true, newThread);
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		MCFacade.Instance().GetCTL().CTLFaultLed(true, newThread);
	}

	protected abstract void Recv();

	@Override
	protected IConfigure GetCfg() {
		if (PM.cfg == null) {
			InputStream isCfgStream = SysSupport.GetInputStream("PM.xml");
			PM.cfg = new PMCfg(isCfgStream);
		}
		return PM.cfg;
	}

	@Override
	public void Reset(int address, boolean newThread) {

	}

	/**
	 * Clearing ADD_AlarmState means the next CHAlarm finds no flagged channel until the device
	 * reports new alarm bits.
	 */
	private void OnResetFault() {
		// 系统运行正常
		setDevStat(DeviceStat.Online);
		pmStat = LMStat.NORMAL;
		mapParms.put("ADD_AlarmState", 0);
		ResetCH();

	}

	private void ResetCH() {
		// Takes the keys into an array first, so the loop does not depend on how the map iterates
		// while entries are put back.
		Object[] keys = getCHAttr().keySet().toArray();
		CHAttr chAttr;
		for (int i = 0; i < keys.length; i++) {
			chAttr = getCHAttr().get(keys[i]);
			chAttr.chStat = CHStat.NORMAL;
			// chNo 1 to 9 each copy one input parameter into ADD_AD<key>; any other chNo leaves
			// that reading as it was.
			switch (chAttr.chNo) {
			case 1:
				mapParms.put("ADD_AD" + keys[i],
						mapParms.get("ADD_UA1_INPUT"));
				break;
			case 2:
				mapParms.put("ADD_AD" + keys[i],
						mapParms.get("ADD_UB1_INPUT"));
				break;
			case 3:
				mapParms.put("ADD_AD" + keys[i],
						mapParms.get("ADD_UC1_INPUT"));
				break;
			case 4:
				mapParms.put("ADD_AD" + keys[i],
						mapParms.get("ADD_UA2_INPUT"));
				break;
			case 5:
				mapParms.put("ADD_AD" + keys[i],
						mapParms.get("ADD_UB2_INPUT"));
				break;
			case 6:
				mapParms.put("ADD_AD" + keys[i],
						mapParms.get("ADD_UC2_INPUT"));
				break;
			case 7:
				mapParms.put("ADD_AD" + keys[i],
						mapParms.get("ADD_IA_INPUT"));
				break;
			case 8:
				mapParms.put("ADD_AD" + keys[i],
						mapParms.get("ADD_IB_INPUT"));
				break;
			case 9:
				mapParms.put("ADD_AD" + keys[i],
						mapParms.get("ADD_IC_INPUT"));
				break;
			}
			getCHAttr().put((Integer) keys[i], chAttr);
		}
	}

	private void CHAlarm() {
		Object[] keys = getCHAttr().keySet().toArray();
		int n;
		CHAttr chAttr;
		for (int i = 0; i < keys.length; i++) {
			// For example, key 3 gives mask 1 << 2 = 4.
			n = 1 << ((Integer) keys[i] - 1);
			if ((mapParms.get("ADD_AlarmState") & n) != 0) {
				chAttr = getCHAttr().get(keys[i]);

				// An alarm value of 0 is treated as a power interruption, so the module goes to
				// FAULT and not ALARM.
				if (mapParms.get("ADD_AD" + keys[i] + "_ALARM_VALUE") == 0) {
					if (pmStat != LMStat.FAULT) {
						pmStat = LMStat.FAULT;
						MCFacade.Instance().GetCTL().CTLFaultLed(true, true);
					}

					// A record is saved only when the channel changes state, so repeated replies
					// with the same bits add no duplicate records.
					if (chAttr.chStat != CHStat.ALARM) {
						chAttr.chStat = CHStat.ALARM;
						MCFacade.Instance().GetCTL().CTLAlarm(true, true);
						Save((Integer) keys[i], chAttr.chStat);
					}
				} else {
					if (chAttr.chStat == CHStat.NORMAL) {
						// The module moves to ALARM only from NORMAL, so a module already in FAULT
						// stays in FAULT.
						if (pmStat == LMStat.NORMAL) {
							pmStat = LMStat.ALARM;
							((PMCTL) MCFacade.Instance().GetCTL()).AlarmLed(
									true, false);
						}
						chAttr.chStat = CHStat.ALARM;
						Save((Integer) keys[i], chAttr.chStat);
					}
				}
			}
		}
	}

	/**
	 * 参数报警
	 * 
	 * @param chNo
	 *            通道号
	 * @param chStat
	 *            通道状态
	 */
	private void Save(int chNo, CHStat chStat) {
		ExceptionEvents e = new ExceptionEvents();// 报警信息表
		e.setBusNo(getBusNo());
		e.setAddress(getAddress());
		e.setInstallPosition(getPosition());
		e.setTypeID(getTypeId());
		e.setHappenTime(MainActivity.date);
		int alarmValue = mapParms.get("ADD_AD" + chNo + "_ALARM_VALUE");
		if (chStat == CHStat.ALARM && alarmValue != 0)// 报警（报警值为0是供电中断故障）
		{
			// 设置MesaValue和ExceptionContent
			e.setExceptionType("报警");

			// A value above the channel's input threshold is an over-voltage for CLOSE (divided by
			// 10) or an over-current for LEAKAGE (divided by 1000, so 1500 gives 1.5). Below the
			// threshold, only CLOSE gets an under-voltage text, but every alarm is still saved.
			if (alarmValue > mapParms.get(PMStaticFun.GetInputName(chNo))) {
				if (getCHAttr().get(chNo).chType == CHType.CLOSE) {
					e.setMeasValue((float) (alarmValue / 10.0));
					e.setExceptionContent(PMStaticFun.GetCHName(
							getCHAttr().get(chNo).chName) + " 过压");
				} else if (getCHAttr().get(chNo).chType == CHType.LEAKAGE) {
					e.setMeasValue((float) (alarmValue / 1000.0));
					e.setExceptionContent(PMStaticFun.GetCHName(
							getCHAttr().get(chNo).chName) + " 过流");
				}
			} else {
				if (getCHAttr().get(chNo).chType == CHType.CLOSE) {
					e.setMeasValue((float) (alarmValue / 10.0));
					e.setExceptionContent(PMStaticFun.GetCHName(
							getCHAttr().get(chNo).chName) + " 欠压");
				}
			}
			SaveAlarm(e);
		} else if (chStat == CHStat.ALARM) {
			// 故障
			if (getCHAttr().get(chNo).chType == CHType.CLOSE) {
				e.setExceptionType("故障");
				e.setExceptionContent(PMStaticFun.GetCHName(
						getCHAttr().get(chNo).chName) + " 供电中断");
				e.setMeasValue((float) (alarmValue / 10.0));
				SaveFault(e);
			}
		}
		// Runs even when no record was saved above.
		Alarm(false);
	}

	/**
	 * 更新报警号码
	 */
	private void SaveAlarm(ExceptionEvents e) {
		if (!(MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))) {
			((PMCTL) MCFacade.Instance().GetCTL()).IncAlarmNum(getBusNo(),
					getAddress());
		}
		e.SaveException();
	}

	/**
	 * 更新故障号码和模块状态
	 */
	private void SaveFault(ExceptionEvents e) {
		if (!(MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))) {
			IncFaultNum(getBusNo(), getAddress());
		}
		e.SaveException();
	}

	/**
	 * 设置变更标志
	 */
	private void SetChangeFlag(boolean newThread) {
		List<String> list = new ArrayList<String>();
		list.add("1");
		// Writes 1 to the change-flag register, whose address comes from the flag's hex attribute.
		SetParms(GetDeviceCfgNode("ADD_AlarmRange_ChangFlag", "hex"),
				list, newThread);
	}

	/**
	 * 清除变更标志
	 */
	private void ClearChangeFlag(boolean newThread) {
		List<String> list = new ArrayList<String>();
		list.add("0");
		SetParms(GetDeviceCfgNode("ADD_AlarmRange_ChangFlag", "hex"),
				list, newThread);
		// Also clears the local copy, so mapParms matches the value just written without waiting
		// for a read.
		mapParms.put("ADD_AlarmRange_ChangFlag", 0);
	}

	/**
	 * DataToParmsNew uses MapHexIndex from this class to place each reply field into mapParms
	 * under its parameter name.
	 */
	protected class PMCfg extends XmlMode {

		public List<String> listParms;// 参数列表
		@SuppressLint("UseSparseArrays")
		public Map<Integer, String> MapHexIndex;// 存放解析报文的配置信息，其中int为起始索引

		public PMCfg(InputStream is) {
			super();
			// The order matters: the file must be loaded before its readParms children can be
			// read, and the index is built from that list.
			LoadCfgFile(is);
			listParms = GetNodeChilds("readParms");

			MapHexIndex = DeviceSupport.ReloadMapHexIndex(listParms, this);// 重新加载映射索引表

		}

	}

}
