/*
 * Gives the app one singleton entry point through which it configures and drives the framework.
 * Most methods hand the call on to the shared MContext state holder, the MCMonitor poller or
 * LoopCardInterHost. Init must run first, because it stores the Android context that the file,
 * config and database methods read back through MContext. Devices are built by the stored factory
 * and kept in the MContext device pool. Pool rebuilds are wrapped in a monitor suspend and resume.
 * Fault and alarm counters are per-bus arrays addressed from bus 1.
 */
package com.talderia.mcframe;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.talderia.mcframe.device.CTL;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.interfaces.IProtocol;
import com.talderia.mcframe.lib.MCMonitor;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.AppCfgParms;
import com.talderia.mcframe.support.LoopCardInterHost;
import com.talderia.mcframe.support.SysSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 外观
 */
public class MCFacade {
	
	/**
	 * Created lazily. It is volatile so that the double-checked lock in Instance never hands out a
	 * partly built object.
	 */
	private static volatile MCFacade mc;
	/**
	 * Lock object used only to guard the creation of mc.
	 */
	private static Object singleton = new Object();
	
	/**
	 * Cancel flag for the TestAll worker thread. StopTestAll writes it from the caller's thread
	 * and the worker reads it, hence volatile.
	 */
	private volatile boolean testAllExit;
	
	private MCFacade()
	{
		
	}
	
	public static MCFacade Instance()
	{
		// The first check avoids locking once mc exists. The second check inside the lock stops
		// two threads that both passed the first check from each creating an instance.
		if (mc == null)
		{
			synchronized(singleton)
			{
				if (mc == null)
					mc = new MCFacade();
			}
		}
		
		return mc;
	}
	
	/**
	 * 初始化
	 * @param androidContext
	 * @param factory
	 * @param sysCfgFileName
	 */
	public void Init(ContextWrapper androidContext, IFactory factory, String sysCfgFileName)
	{
		MContext.Instance().SetAndroidContext(androidContext);
		MContext.Instance().SetFactory(factory);
		
		// The named system config file is opened through SysSupport, and the resulting stream is
		// registered with MContext.
		InputStream isSysCfgStream = SysSupport.GetInputStream(sysCfgFileName);
		MContext.Instance().SetSysCfgStream(isSysCfgStream);
	}
	
	/**
	 * 设置屏幕通讯Handler
	 * @param handler
	 */
	public void SetHandler(Handler handler)
	{
		MContext.Instance().SetHandler(handler);
	}
	
	/**
	 * 清除屏幕通讯Handle
	 */
	public void ClearHandler()
	{
		MContext.Instance().ClearHandler();
	}
	
	/**
	 * 设置灯带设备Handler
	 * @param handler
	 */
	public void SetLightHandler(Handler handler)
	{
		MContext.Instance().SetLightHandler(handler);
	}
	
	public Handler GetLightHandler()
	{
		return MContext.Instance().getLightHandler();
	}
	
	/**
	 * 设置配置文件流
	 * @param fileName: 文件名 
	 */
	public void SetCfgStream(String fileName)
	{
		InputStream isCfgStream = null;
    	try
    	{
    		// openFileInput reads from the app's private files directory, so fileName must be a
    		// bare name without path separators. A missing file only prints a stack trace and
    		// leaves the stream registered earlier in place.
    		isCfgStream = MContext.Instance().GetAndroidContext().openFileInput(fileName);
			MContext.Instance().SetSysCfgStream(isCfgStream);
    	}
    	catch(FileNotFoundException fe)
    	{
    		fe.printStackTrace();
    	}
	}
	
	/**
	 * 设置系统配置文件流
	 * @param fileName
	 */
	public void SetSysCfgStream(String fileName)
	{
		InputStream isSysCfgStream = null;
    	try
    	{
    		// Same private-files lookup and missing-file handling as SetCfgStream.
    		isSysCfgStream = MContext.Instance().GetAndroidContext().openFileInput(fileName);
    		MContext.Instance().SetSysCfgStream(isSysCfgStream);
    	}
    	catch(FileNotFoundException fe)
    	{
    		fe.printStackTrace();
    	}
	}
	
	/**
	 * 获取配置节点值
	 * @param nodeName
	 * @return
	 */
	public String GetSysCfgNode(String nodeName)
	{
		return MContext.Instance().getSysICfg().GetNodeValue(nodeName);
	}
	
	/**
	 * 获取配置属性值
	 * @param nodeName
	 * @param attrName
	 * @return
	 */
	public String GetSysCfgAttr(String nodeName, String attrName)
	{
		return MContext.Instance().getSysICfg().GetNodeAttr(nodeName, attrName);
	}
	
	/**
	 * 获取节点的全部子节点
	 * @param parNodeName
	 * @return
	 */
	public List<String> GetSysCfgChilds(String parNodeName)
	{
		return MContext.Instance().getSysICfg().GetNodeChilds(parNodeName);
	}
	
	/**
	 * 设置配置属性
	 * @param nodeName: 节点
	 * @param attrName: 属性名
	 * @param attrValue: 属性值
	 * @throws Exception 
	 */
	public void SetSysCfgAttr(String nodeName, String attrName, String attrValue) throws Exception
	{
		// SetNodeAttr signals failure by returning false. That is turned into a checked Exception
		// so the caller has to handle it.
		if (!MContext.Instance().getSysICfg().SetNodeAttr(nodeName, attrName, attrValue))
			throw new Exception("设置参数失败");
	}
	
	/**
	 * 设置配置节点属性
	 * @param nodeName: 节点名
	 * @param attrValue: 属性值
	 * @throws Exception 
	 */
	public void SetSysCfgAttr(String nodeName, String attrValue) throws Exception
	{
		// Shorthand for the three-argument form with the attribute name fixed to "value".
		if (!MContext.Instance().getSysICfg().SetNodeAttr(nodeName, "value", attrValue))
			throw new Exception("设置参数失败");
	}
	
	/**
	 * 保存系统配置
	 * @param fileName: 文件名(不含路径) 
	 */
	public boolean SaveSysCfg(String fileName)
	{
		// The file lives in the app's files directory, the same place SetCfgStream and
		// SetSysCfgStream read from, so a name saved here can be loaded there again.
		File file = new File(MContext.Instance().GetAndroidContext().getFilesDir().getPath() 
				+ "/" + fileName);
		
		// A failure to create the file is only printed. SaveCfgFile is still called, and its
		// boolean is what the caller receives.
		if (!file.exists())
		{
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return MContext.Instance().getSysICfg().SaveCfgFile(file);
	}
	
	/**
	 * 设置程序参数
	 * @param parm
	 * @param value
	 */
	public void SetAppCfg(AppCfgParms parm, String value)
	{
		// Numeric parameters go through Integer.parseInt, so non-numeric text throws
		// NumberFormatException to the caller. Enum values not listed here are ignored.
		switch(parm)
		{
		case BUSMAX:
			MContext.Instance().GetAppCfg().SetBusMax(Integer.parseInt(value));
			break;
		case BUSAMOUNT:
			MContext.Instance().GetAppCfg().SetBusAmount(Integer.parseInt(value));
			break;
		case SYNCALARM:
			MContext.Instance().GetAppCfg().SetSyncAlarm(value);
			break;
		case DEMO:
			MContext.Instance().GetAppCfg().SetDemo(value);
			break;
		case POOLINVL:
			MContext.Instance().GetAppCfg().setPoolInvl(Integer.parseInt(value));
			break;
		case FAULTTESTINVL:
			MContext.Instance().GetAppCfg().setFaultTestInvl(Integer.parseInt(value));
			break;
		case FAULTCNT:
			MContext.Instance().GetAppCfg().SetFaultCnt(Integer.parseInt(value));
			break;
		default:
			break;
		}
	}
	
	/**
	 * 生成设备池
	 * @param devAmount: 每条总线设备数量
	 */
	public void SetDevPool(String devAmount)
	{
		try
		{
			// devAmount is parsed before the pool is touched, so bad text throws into the catch,
			// is printed, and leaves the existing pool and monitor state as they were.
			int busMax = MContext.Instance().GetAppCfg().GetBusMax();
			int devAmt = Integer.parseInt(devAmount);

			if (busMax > MContext.Instance().GetAppCfg().GetBusMax())
			{}
			else
			{
				// Polling is suspended while the pool is emptied and rebuilt with busMax buses of
				// devAmt devices each. It is then resumed. The new amount is stored so
				// GetDevAmount reports it.
				this.MonitorSuspend();
				MContext.Instance().GetDevPool().RemoveAll();
				MContext.Instance().ResetDevPool(busMax, devAmt);
				MContext.Instance().GetAppCfg().SetDevAmount(devAmt);
				MCMonitor.Instance().Resume();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取总线数
	 * @return
	 */
	public int GetBusAmount()
	{
		return MContext.Instance().GetAppCfg().GetBusAmount();
	}
	
	/**
	 * 设备数量
	 * @return
	 */
	public int GetDevAmount()
	{
		return MContext.Instance().GetAppCfg().GetDevAmount();
	}
	
	/**
	 * 设置全局消息报文
	 * @param ctl
	 */
	public void SetCTL(CTL ctl)
	{
		MContext.Instance().SetCTL(ctl);
	}
	
	/**
	 * 获取全局消息报文
	 * @return
	 */
	public CTL GetCTL()
	{
		return MContext.Instance().GetCTL();
	}

	/**
	 * 增加内部设备池管理设备
	 * @param busNo
	 * @param address
	 * @param classStr
	 */
	public void AddDevice(int busNo, int address, String classStr)
	{
		try 
		{
			// The factory turns classStr into a Device. A null result adds nothing, and any
			// exception is printed and swallowed, so the caller gets no sign of failure.
			Device dev = MContext.Instance().GetFactory().Factory(classStr);
			if (dev != null)
			{
				MContext.Instance().GetDevPool().AddDev(busNo, address, dev);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * 删除设备
	 * @param busNo
	 * @param address
	 */
	public void DelDevice(int busNo, int address)
	{
		MContext.Instance().GetDevPool().RemoveDev(busNo, address);
	}
	
	/**
	 * 获取内部设备池管理设备
	 * @param busNo
	 * @param address
	 * @return
	 */
	public Device GetDevice(int busNo, int address)
	{
		return MContext.Instance().GetDevPool().GetDev(busNo, address);
	}
	
	/**
	 * 清除所有设备
	 */
	public void ClearDevices()
	{
		// Same suspend, empty and resume sequence as SetDevPool, but without rebuilding the pool.
		this.MonitorSuspend();
		MContext.Instance().GetDevPool().RemoveAll();
		MCMonitor.Instance().Resume();
	}
	
	/**
	 * 获取设备参数值
	 * @param busNo
	 * @param address
	 * @param parmName
	 * @return
	 */
	public int GetDevParmValue(int busNo, int address, String parmName)
	{
		Device dev = MContext.Instance().GetDevPool().GetDev(busNo, address);
		return dev.getMapParms().get(parmName);
	}
	
	/**
	 * 启动
	 */
	public void MonitorRun()
	{
		// Resume follows Run, so starting leaves polling resumed even after an earlier
		// MonitorSuspend.
		MCMonitor.Instance().Run();
		MCMonitor.Instance().Resume();
	}
	
	/**
	 * 暂停
	 */
	public void MonitorSuspend()
	{
		MCMonitor.Instance().Suspend();
	}
	
	/**
	 * 停止
	 */
	public void MonitorStop()
	{
		MCMonitor.Instance().Stop();
	}
	
	/**
	 * 轮训继续
	 */
	public void MonitorResume()
	{
		MCMonitor.Instance().Resume();
	}
	
	/**
	 * 初始化通讯接口
	 * @param no: 通道号 
	 * @param initParms: 通讯参数
	 * @return
	 */
	public boolean InitCommu(int no, Map<String, String> initParms)
	{
		boolean bRet = false;
		
		// Channel numbers 1 to 4 select the four MContext communication interfaces. Any other
		// number returns false without touching a channel.
		switch(no)
		{
		case 1:
			bRet = MContext.Instance().getICommu1().Init(initParms);
			break;
		case 2:
			bRet = MContext.Instance().getICommu2().Init(initParms);
			break;
		case 3:
			bRet = MContext.Instance().getICommu3().Init(initParms);
			break;
		case 4:
			bRet = MContext.Instance().getICommu4().Init(initParms);
			break;
		default:
			break;
		}
		
		return bRet;
	}
	
	/**
	 * 打开通讯接口
	 * @param no
	 * @return
	 */
	public boolean OpenCommu(int no)
	{
		boolean bRet = false;
		
		// Same 1 to 4 channel mapping as InitCommu. Other numbers return false.
		switch (no)
		{
		case 1:
			bRet = MContext.Instance().getICommu1().Open();
			break;
		case 2:
			bRet = MContext.Instance().getICommu2().Open();
			break;
		case 3:
			bRet = MContext.Instance().getICommu3().Open();
			break;
		case 4:
			bRet = MContext.Instance().getICommu4().Open();
			break;
		default:
			break;
		}
		
		return bRet;
	}
	
	/**
	 * 立即检测所有设备
	 */
	public void TestAll()
	{
		// Detection runs on a new thread so the caller returns at once. The loop re-reads DevNum
		// on each pass and checks testAllExit before each device, so StopTestAll ends the run
		// after the device in progress.
		Thread run = new Thread()
		{
			public void run()
			{
				testAllExit = false;
				for (int i = 0; i < MContext.Instance().GetDevPool().DevNum(); i++)
				{
					if (testAllExit) break;
					
					Device dev = MContext.Instance().GetDevPool().GetDevByList(i);
					if (dev != null)
					{
						dev.Detection(false);
					}
				}
			}
		};
		
		run.start();		
	}
	
	/**
	 * 停止测试所有设备
	 */
	public void StopTestAll()
	{
		testAllExit = true;
	}
	
	/**
	 * 获取设备池内设备
	 * @param index
	 * @return
	 */
	public Device GetDevByList(int index)
	{
		return MContext.Instance().GetDevPool().GetDevByList(index);
	}
	
	/**
	 * 设备池数量
	 * @return
	 */
	public int GetDevPoolNum()
	{
		return MContext.Instance().GetDevPool().DevNum();
	}
	
	/**
	 * 刷新设备池
	 */
	public void RefreshDevPool()
	{
		MContext.Instance().GetDevPool().RefreshDevPool();
	}
	
	/**
	 * 打开数据库
	 * @param dbName
	 * @return
	 * @throws Exception
	 */
	public boolean OpenDataBase(String dbName) throws Exception
	{
		boolean bExist = false;

		// getDatabasePath gives the full path for dbName inside the app's database directory.
		String dbPath = MContext.Instance().GetAndroidContext().getDatabasePath(dbName).getPath();
		
		// Returns true only when the data layer opened the database at that path. Otherwise a
		// private database of the same name is opened or created, handed to the data layer, and
		// false is returned.
		if (MContext.Instance().getIData().OpenDB(dbPath))
		{
			bExist = true;
		}
		else 
		{
			SQLiteDatabase db = MContext.Instance().GetAndroidContext().
					openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			MContext.Instance().getIData().SetDB(db);
		}
		
		return bExist;
	}
	
	/**
	 * 记录日志
	 * @param module: 记录器模块
	 * @param function: 记录器功能
	 * @param action: 动作
	 * @param level:级别(0, 1, 2)
	 */
	public void Log(String module, String function, String action, int level)
	{
		MContext.Instance().GetDebugTools().Log(module, function, action, level);
	}
	
	/**
	 * 设置开关级别
	 * @param debugEN
	 * @param level
	 */
	public void SetDebug(boolean debugEN, int level)
	{
		MContext.Instance().GetDebugTools().SetDebug(debugEN, level);
	}
	
	/**
	 * 重置故障数量
	 */
	public void ResetFaultNum()
	{
		MContext.Instance().ClearFaultNum();
	}
	
	/**
	 * 减少故障数量
	 * @param busno
	 * @param address
	 */
	public void DescFaultNum(int busno, int address)
	{
		MContext.Instance().DescFaultNum(busno, address);
	}
	
	/**
	 * 获取总线故障数量
	 * @param busNo
	 * @return
	 */
	public int GetFaultNum(int busNo)
	{
		int faultNum = 0;
		// Bus numbers are 1-based: bus 1 reads index 0. A bus number of 0 or less returns 0
		// without reading the array.
		if (busNo > 0)
		{
			faultNum = MContext.Instance().GetFaultNum()[busNo - 1];
		}
		return faultNum;
	}
	
	/**
	 * 重置报警数量
	 */
	public void ResetAlarmNum()
	{
		MContext.Instance().ClearAlarmNum();
	}
	
	/**
	 * 减少报警数
	 * @param busno
	 * @param address
	 */
	public void DescAlarmNum(int busno, int address)
	{
		MContext.Instance().DescAlarmNum(busno, address);
	}
	
	/**
	 * 获取总线报警数量
	 * @param busNo
	 * @return
	 */
	public int GetAlarmNum(int busNo)
	{
		int alarmNum = 0;
		// Same 1-based lookup as GetFaultNum, applied to the alarm array.
		if (busNo > 0)
		{
			alarmNum = MContext.Instance().GetAlarmNum()[busNo - 1];
		}
		return alarmNum;
	}
	
	/**
	 * 是否还有需要处理的数据库请求
	 * @return
	 */	
	public boolean GetFinished()
	{
		return MContext.Instance().GetSqlPool().GetFinish();
	}
	
	/**
	 * 设置MOCA协议处理类
	 * @param prol
	 */
	public void SetMOCAType(IProtocol prol)
	{
		// Stores the IProtocol implementation, for example a MOCA or MOCAC instance, in MContext.
		MContext.Instance().SetIProl(prol);
	}
	
	/**
	 * 获取循环回路主机单例
	 * @return
	 */
	public LoopCardInterHost GetLoopCardInterHost()
	{
		return LoopCardInterHost.Instance();
	}
}
