/*
 * Holds one process-wide instance that carries the objects the program shares: the Android
 * context, up to four communication links, the node configuration, two protocols, data access, the
 * device pool, the controller, the insert queue and debug tools. Some getters create a default on
 * first call, while others return whatever the matching setter stored, which is null until then.
 * Events go to one registered handler under a lock. Fault and alarm counts are kept per bus, with
 * one flag per bus/address slot so that each device is counted at most once until it is cleared.
 */
package com.talderia.mcframe.lib;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Message;

import com.talderia.mcframe.IFactory;
import com.talderia.mcframe.MCEvent;
import com.talderia.mcframe.components.MOCAPLUS;
import com.talderia.mcframe.components.SqLite;
import com.talderia.mcframe.components.XmlMode;
import com.talderia.mcframe.device.CTL;
import com.talderia.mcframe.interfaces.IADO;
import com.talderia.mcframe.interfaces.ICommunication;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.interfaces.IProtocol;
import com.talderia.mcframe.support.DebugTools;

import java.io.InputStream;

/**
 * 系统上下文管理，包含系统运行所需的大部分变量
 * 
 */
public class MContext {
    /**
     * Volatile so that a thread passing the unlocked null test in Instance sees a fully
     * constructed object.
     */
    private static volatile MContext context = null; //实例
    private static Object singleton = new Object();
    private ContextWrapper androidContext; //Android上下文变量
    private ICommunication commu1;
    private ICommunication commu2;
    private ICommunication commu3;
    private ICommunication commu4;
    private IConfigure sysCfg; //节点配置文件信息
    private IProtocol protocol; //通讯协议
    private IProtocol protocol1; //通讯协议
    private IADO ado;
    private DevPool devPool; //设备池
    private CTL ctl; //总控
    private SqlPool sqlPool; //数据入库线程池
    private Handler handler;
    private Object lockHandler = new Object();
    private Handler lightHandler;
    private IFactory factory;
    private AppConfigure appCfg;

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two racing threads from both constructing one.
     */
    public static MContext Instance() {
        if (context == null) {
            synchronized (singleton) {
                if (context == null) {
                    context = new MContext();
                }
            }
        }
        return context;
    }

    /**
     * appCfg is created first because GetDevPool and the fault and alarm arrays take their sizes
     * from it.
     */
    private MContext() {
        appCfg = new AppConfigure();
    }

    public ContextWrapper GetAndroidContext() {
        return androidContext;
    }

    public void SetAndroidContext(ContextWrapper cx) {
        this.androidContext = cx;
    }

    public AppConfigure GetAppCfg() {
        return appCfg;
    }

    public IConfigure getSysICfg() {
        return sysCfg;
    }

    /**
     * Each call builds a new XmlMode and loads it from the stream; getSysICfg returns null until
     * this has run.
     */
    public void SetSysCfgStream(InputStream is) {
        sysCfg = new XmlMode();
        sysCfg.LoadCfgFile(is);
    }

    public IProtocol getIProl() {
        // The MOCAPLUS default is made only when no protocol has been set, so a protocol passed to
        // SetIProl beforehand is kept.
        if (protocol == null) {
            protocol = new MOCAPLUS();
        }
        return protocol;
    }

    public void SetIProl(IProtocol prol) {
        protocol = prol;
    }

    public IProtocol getIProl1() {
        if (protocol1 == null) {
            protocol1 = new MOCAPLUS();
        }
        return protocol1;
    }

    public void SetIProl1(IProtocol prol) {
        protocol1 = prol;
    }

    public ICommunication getICommu1() {
        return commu1;
    }

    public void SetCommu1(ICommunication commu) {
        this.commu1 = commu;
    }

    public ICommunication getICommu2() {
        return commu2;
    }

    public void SetCommu2(ICommunication commu) {
        this.commu2 = commu;
    }

    public ICommunication getICommu3() {
        return commu3;
    }

    public void SetCommu3(ICommunication commu) {
        this.commu3 = commu;
    }

    public ICommunication getICommu4() {
        return commu4;
    }

    public void SetCommu4(ICommunication commu) {
        this.commu4 = commu;
    }

    public IFactory GetFactory() {
        return factory;
    }

    public void SetFactory(IFactory factory) {
        this.factory = factory;
    }

    /**
     * The SqLite default is used only if SetIADO has not supplied another implementation.
     */
    public IADO getIData() {
        if (ado == null) {
            ado = new SqLite();
        }
        return ado;
    }

    public void SetIADO(IADO ado) {
        this.ado = ado;
    }

    /**
     * On first use the pool is sized from the app configuration; after ResetDevPool, this returns
     * the replacement pool with the explicit sizes.
     */
    public DevPool GetDevPool() {
        if (devPool == null) {
            devPool = new DevPool(appCfg.GetBusAmount(), appCfg.GetDevAmount());
        }
        return devPool;
    }

    public void ResetDevPool(int busAmount, int devAmount) {
        devPool = new DevPool(busAmount, devAmount);
    }

    public CTL GetCTL() {
        return ctl;
    }

    public void SetCTL(CTL ctl) {
        this.ctl = ctl;
    }

    /**
     * The SqlPool constructor starts its worker thread, so the first call here also starts
     * background saving.
     */
    public SqlPool GetSqlPool() {
        if (sqlPool == null) {
            sqlPool = new SqlPool();
        }
        return sqlPool;
    }

    //////////////////////////////////////////
    //
    // 调试信息
    //
    //////////////////////////////////////////
    private DebugTools debugTools;

    public DebugTools GetDebugTools() {
        if (debugTools == null) {
            debugTools = new DebugTools();
        }
        return debugTools;
    }

    /**
     * Writes to handler go under lockHandler so that TrigEvent never sends through a handler while
     * it is being swapped or cleared.
     */
    public void SetHandler(Handler handler) {
        synchronized (lockHandler) {
            this.handler = handler;
        }
    }

    public void ClearHandler() {
        synchronized (lockHandler) {
            this.handler = null;
        }
    }

    public void SetLightHandler(Handler lighthd) {
        lightHandler = lighthd;
    }

    public Handler getLightHandler() {
        return lightHandler;
    }

    /**
     * Wraps the event in a Message with what 1 and the event as obj. Returns false when no handler
     * is registered or when sending throws, and true otherwise.
     */
    public boolean TrigEvent(MCEvent me) {
        boolean ret = true;
        synchronized (lockHandler) {
            if (handler != null) {
                try {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = me;
                    handler.sendMessage(msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ret = false;
                }
            } else
                ret = false;
        }
        return ret;
    }

    private int[] faultNum;
    private int[] faultFlag;

    /**
     * One counter per bus, with bus numbers starting at 1, so bus n uses index n-1.
     */
    public int[] GetFaultNum() {
        if (faultNum == null)
            faultNum = new int[GetAppCfg().GetBusMax()];
        return faultNum;
    }

    /**
     * Each bus owns 202 flag slots, so bus 2 address 5 maps to (2-1)*202+5-1 = 206. The counter
     * rises only when the flag was 0, so repeated reports from one device count once. An index
     * outside the flag array is ignored.
     */
    public void IncFaultNum(int busNo, int address) {
        int[] f = getFaultFlag();
        int sn = (busNo - 1) * 202 + address - 1;
        if (sn >= 0 && sn < f.length && f[sn] == 0) {
            f[sn] = 1;
            GetFaultNum()[busNo - 1]++;
        }
    }

    /**
     * Resets every flag and every per-bus counter. The loop condition calls GetFaultNum, which
     * allocates faultNum before it is written directly.
     */
    public void ClearFaultNum() {
        for (int i = 0; i < getFaultFlag().length; i++)
            getFaultFlag()[i] = 0;
        for (int i = 0; i < GetFaultNum().length; i++)
            faultNum[i] = 0;
    }

    /**
     * Uses the same slot index as IncFaultNum and lowers the bus counter only when that slot's
     * flag is set, so a device that was never counted leaves the counter unchanged.
     */
    public void DescFaultNum(int busno, int address) {
        if (getFaultFlag()[(busno - 1) * 202 + address - 1] != 0) {
            faultNum[busno - 1]--;
            getFaultFlag()[(busno - 1) * 202 + address - 1] = 0;
        }
    }

    /**
     * Sized BusMax times 202, one slot per possible address on each bus.
     */
    private int[] getFaultFlag() {
        if (faultFlag == null)
            faultFlag = new int[GetAppCfg().GetBusMax() * 202];
        return faultFlag;
    }

    /**
     * Alarm counting mirrors the fault counting above, with separate arrays and the same 202-slot
     * index per bus.
     */
    private int[] alarmNum;
    private int[] alarmFlag;

    public int[] GetAlarmNum() {
        if (alarmNum == null)
            alarmNum = new int[GetAppCfg().GetBusMax()];
        return alarmNum;
    }

    /**
     * For example, bus 1 address 1 maps to slot 0, and a second report from that device leaves
     * alarmNum[0] unchanged.
     */
    public void IncAlarmNum(int busNo, int address) {
        int[] f = getAlarmFlag();
        int sn = (busNo - 1) * 202 + address - 1;
        if (sn >= 0 && sn < f.length && f[sn] == 0) {
            f[sn] = 1;
            GetAlarmNum()[busNo - 1]++;
        }
    }

    public void ClearAlarmNum() {
        for (int i = 0; i < getAlarmFlag().length; i++)
            getAlarmFlag()[i] = 0;
        for (int i = 0; i < GetAlarmNum().length; i++)
            alarmNum[i] = 0;
    }

    public void DescAlarmNum(int busno, int address) {
        if (getAlarmFlag()[(busno - 1) * 202 + address - 1] != 0) {
            alarmNum[busno - 1]--;
            getAlarmFlag()[(busno - 1) * 202 + address - 1] = 0;
        }
    }

    private int[] getAlarmFlag() {
        if (alarmFlag == null)
            alarmFlag = new int[GetAppCfg().GetBusMax() * 202];
        return alarmFlag;
    }

}
