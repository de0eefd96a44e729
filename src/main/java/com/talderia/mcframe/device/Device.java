/*
 * Abstract base for a bus device. It holds the device's bus number, address, type, position and
 * online state, plus a synchronized map of integer parameters. Incoming frames enter through
 * OnRecvFrame, which updates the online state, passes the frame to the subclass's RecvFrame and
 * then raises an MCEvent through the MContext singleton when data is present. Outgoing frames are
 * built by MContext's protocol into sendBuf or writeBuf and sent through the Host singleton,
 * either on the calling thread or on a new one. Subclasses supply the configuration and the
 * concrete commands.
 */
package com.talderia.mcframe.device;

import com.talderia.mcframe.MCEvent;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.lib.Host;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.RecvResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 设备基础类
 */
public abstract class Device {
    /**
     * 设备总线地址
     */
    private int Address;
    /**
     * 设备所在的总线编号
     */
    private int BusNo;

    /**
     * 设备类型编号
     */
    private int TypeId;
    /**
     * 设备在职模版中的位置
     */
    private String Position = "";
    /**
     * 设备当前状态
     */
    private DeviceStat DevStat = DeviceStat.Online;

    /**
     * Device响应异常，发生故障时，记录故障发生的时间。
     */
    private long faultHappendTime;

    /**
     * 设备故障后，是否恢复
     */
    private boolean Recover;

    /**
     * Single get and put calls are synchronized on the map, but iterating it still requires
     * holding the map's own lock.
     */
    protected Map<String,Integer> mapParms = Collections.synchronizedMap(new HashMap<>());

    /**
     * 获得参数表
     * @return
     */
    public Map<String, Integer> getMapParms()
    {
        // Returns the live map rather than a copy, so a caller's changes are seen by this device.
        return  mapParms;
    }

    /**
     * 初始化参数表
     * @param parms
     */
    public void initMapParms(Map<String, Integer> parms)
    {
        // A null table leaves the current parameters untouched.
        if(parms==null){
            return;
        }
        // Entries are merged: keys already present are overwritten, and keys absent from parms are
        // kept.
        Iterator<Map.Entry<String,Integer>> it = parms.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,Integer> ey = it.next();
            String key = ey.getKey();
            // An entry with a null value throws NullPointerException here when it is unboxed to
            // int.
            int value = ey.getValue();
            mapParms.put(key,value);
        }
    }

    protected abstract IConfigure GetCfg();

    /**
     * 获取与设备相关的一些字符属性参数
     * @param nodeName
     * @param attrName
     * @return
     */
    public String GetCfgAttr(String nodeName, String attrName) {
        // This method and GetDeviceCfgNode both read an attribute from the subclass's IConfigure,
        // so they return the same value for the same arguments.
        return GetCfg().GetNodeAttr(nodeName, attrName);
    }

    /**
     * 获取与设备相关的一些字符属性参数
     * @param nodeName
     * @param attrName
     * @return
     */
    public String GetDeviceCfgNode(String nodeName, String attrName)
    {
        return GetCfg().GetNodeAttr(nodeName,attrName);
    }


    /**
     * 处理接收的帧数据
     *
     * @param result
     * @param data
     */
    protected abstract void RecvFrame(RecvResult result, int[] data);

    /**
     * The state transition runs first, so RecvFrame already sees the updated DevStat, and the
     * event is raised last.
     */
    public void OnRecvFrame(RecvResult result, int[] data) {

        // A successful frame from a TimeOut or Offline device sets Recover. BackOnline runs only
        // when coming back from Offline: Offline then Success calls BackOnline and sets Online,
        // while TimeOut then Success only sets Online.
        if(result==RecvResult.Success){
            if(DevStat==DeviceStat.TimeOut||DevStat==DeviceStat.Offline){
                Recover=true;
                if(DevStat==DeviceStat.Offline){
                    BackOnline();
                }
                DevStat=DeviceStat.Online;
            }
        }else if (result==RecvResult.Fault){

        }else if (result==RecvResult.TimeOut){
            // A timeout moves an Online device to TimeOut but never changes an Offline device back
            // to TimeOut.
            if(DevStat!=DeviceStat.Offline){
                DevStat=DeviceStat.TimeOut;
            }
        }else{
            // Any result other than Success, Fault or TimeOut forces Online, whereas Fault leaves
            // DevStat unchanged.
            DevStat=DeviceStat.Online;

        }

        RecvFrame(result, data);


        // Frames without data still reach RecvFrame but raise no MCEvent.
        if (data != null) {
            MCEvent me = new MCEvent(this.getBusNo(), this.getAddress(), result, data);
            TrigEvent(me);
        }
    }

    public int getBusNo() {
        return BusNo;
    }

    public void setBusNo(int busNo) {
        this.BusNo = busNo;
    }

    public int getAddress() {
        return Address;
    }

    public void setAddress(int address) {
        this.Address = address;
    }

    public int getTypeId() {
        return TypeId;
    }

    public void setTypeId(int typeId) {
        this.TypeId = typeId;
    }

    public String getPosition() {
        return Position;
    }

    public void setPosition(String position) {
        this.Position = position;
    }

    public DeviceStat getDevStat() {
        return DevStat;
    }

    public void setDevStat(DeviceStat devStat) {
        this.DevStat = devStat;
    }

    public long getFaultHappendTime() {
        return faultHappendTime;
    }

    public void setFaultHappendTime(long faultHappendTime) {
        this.faultHappendTime = faultHappendTime;
    }

    public Boolean getRecover() {
        return Recover;
    }

    public void setRecover(Boolean recover) {
        this.Recover = recover;
    }


    /**
     * 发送帧数据
     *
     * @param frameData
     * @param newThread true为开启新线程发送,false为当前线程发送
     */
    protected void SendFrame(byte[] frameData, boolean newThread, int dataLen) {
        // With newThread, each call starts its own thread, so separate sends have no guaranteed
        // order at Host. Otherwise the caller waits until Send returns.
        if (newThread) {
            Thread run = new Thread() {
                @Override
                public void run() {
                    Host.Instance().Send(BusNo, Address, frameData, dataLen, MContext.Instance().getIProl());
                }
            };
            run.start();
        } else {
            Host.Instance().Send(BusNo, Address, frameData, dataLen, MContext.Instance().getIProl());
        }
    }

    /**
     * GenReadFrameData and GenNotifyFrameData both build their frames in this buffer, so each call
     * rewrites its contents in place.
     */
    protected byte[] sendBuf = new byte[512];

    /**
     * @param parmName 参数名称
     * @param cnt      参数数量
     * @param func     功能码
     * @return
     */
    protected int GenReadFrameData(String parmName, String cnt, String func) {
        return MContext.Instance().getIProl().GenReadFrameData(parmName, cnt, func, sendBuf);
    }

    /**
     * Write frames get their own buffer, so building one leaves a read or notify frame in sendBuf
     * intact.
     */
    protected byte[] writeBuf = new byte[512];

    protected int GenWriteFrameData(String parmName, List<String> listValue, String func) {
        return MContext.Instance().getIProl().GenWriteFrameData(parmName, listValue, func, writeBuf);
    }

    protected int GenNotifyFrameData(String parmName, List<String> listValue, String func) {
        return MContext.Instance().getIProl().GenNotifyFrameData(parmName, listValue, func, sendBuf);
    }

    /**
     * 触发MCEvent事件
     *
     * @param me 事件
     */
    protected void TrigEvent(MCEvent me) {
        MContext.Instance().TrigEvent(me);
    }

    /**
     * 发生故障设备+1
     *
     * @param busNo
     * @param addr
     */
    public void IncFaultNum(int busNo, int addr) {
        // Counts against the busNo and addr passed in, not this device's own BusNo and Address.
        MContext.Instance().IncFaultNum(busNo, addr);
    }

    /**
     * 发生火警设备+1
     *
     * @param busNo
     * @param addr
     */
    public void IncAlarmNum(int busNo, int addr) {
        // Like IncFaultNum, this uses the arguments rather than this device's fields.
        MContext.Instance().IncAlarmNum(busNo, addr);
    }


    //region 以下为抽象方法
    /**
     * 恢复在线
     *
     */
    public abstract void BackOnline();

    /**
     * 实时监控
     *
     * @param newThread 是否新线程
     */
    public abstract void RealTimeMonitor(boolean newThread);

    /**
     * 检测报警点
     *
     * @param newThread
     */
    public abstract void Detection(boolean newThread);

    public abstract void ReadParms(String parmName, String cnt, boolean newThread);

    public abstract void SetParms(String parmName, List<String> listValue, boolean newThread);

    /**
     * 感应器复位
     *
     * @param parmName  复位参数
     * @param newThread
     */
    public abstract void Reset(int parmName, boolean newThread);

    /**
     * 读版本号
     *
     * @param newThread
     */
    public abstract void Version(boolean newThread);

    //endregion
}
