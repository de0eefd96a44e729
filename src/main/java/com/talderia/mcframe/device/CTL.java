/*
 * Abstract base for a bus-attached controller. It debounces main-power, battery and bus faults,
 * reading live values through abstract getters and latching them in its own flags. Alarms and the
 * fault LED are driven through abstract hooks and gated by demo mode. Frames are sent through the
 * Host singleton, either inline or on a new thread, and outgoing frame bytes are built into one
 * shared buffer by the context's protocol. Received frames go to the subclass first and are then
 * published as events.
 */
package com.talderia.mcframe.device;

import com.talderia.mcframe.MCEvent;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.lib.Host;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.RecvResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class CTL {
    /**
     * 故障统计
     */
    public int batPowerFaultCnt;
    /**
     * Consecutive-poll counters for each fault, advanced and reset only by CTLCheck.
     */
    public int mainPowerFaultCnt;
    public int busFaultCnt;

    /**
     * 失电状态
     */
    protected boolean BatPWRFault;
    /**
     * Latched flags recording that a fault has been reported; the same-named abstract methods
     * return the live reading instead.
     */
    protected boolean MainPWRFault;
    protected boolean busFault;

    /**
     * False while a bus fault is latched, and set back to true as soon as the bus reading clears.
     */
    protected boolean isreset = true;

    protected Map<String,Integer> mapParms = Collections.synchronizedMap(new HashMap<>());
    protected byte[] sendBuf = new byte[256];

    /**
     * Copies every entry into mapParms; a key already present is overwritten with the new value.
     */
    public void initMapParms(Map<String, Integer> parms)
    {
        Iterator<Map.Entry<String,Integer>> it = parms.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,Integer> ey = it.next();
            String key = ey.getKey();
            int value = ey.getValue();
            mapParms.put(key,value);
        }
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
    protected abstract IConfigure GetCfg();
    //获取主电故障状态
    public abstract boolean MainPWRFault();
    //获取备电故障状态
    public abstract boolean BatPWRFault();
    //获取总线故障状态
    public abstract boolean BusFault();

    public abstract boolean GetDevicesState();

    public abstract boolean GetAlarmState();

    public abstract boolean GetConnectionState();

    /**
     * 读取状态
     */
    public abstract void ReadCTLStat(boolean newThread);

    /**
     * 发送帧式自行产生
     * @param busNo
     * @param address
     * @param frameData
     * @param newThread
     * @param dataLen
     */
    protected void SendFrame(int busNo, int address, byte[] frameData, boolean newThread, int dataLen)
    {
        if (newThread)
        {
            // Sends on a new thread, so the call returns before the send has finished.
            Thread run = new Thread() {
                @Override
                public void run()
                {
                    MContext.Instance().GetDebugTools().Log("CTL","SendFrame","Start",10);
                    Host.Instance().Send(busNo, address, frameData, dataLen,MContext.Instance().getIProl1());
                    MContext.Instance().GetDebugTools().Log("CTL","SendFrame","end",10);

                }
            };
            run.start();
        }
        else
        {
            Host.Instance().Send(busNo, address, frameData, dataLen,MContext.Instance().getIProl1());
        }

    }

    public void OnRecvFrame(int busNo,int address,RecvResult result,int[] frameData)
    {
        // The subclass sees every frame, including a null one, but an event is only raised when
        // data is present.
        RecvFrame(busNo,address,result,frameData);

        if (frameData != null)
        {
            MCEvent me = new MCEvent(busNo,address,result,frameData);
            TrigEvent(me);
        }
    }

    /**
     * 根据超载次数判断故障
     * @param tolerance
     */
    public void CTLCheck(int tolerance){

        //主电故障检测
        if(MainPWRFault()){
            // With tolerance 3, polls 1–3 raise the count to 3 and the fourth poll reports the
            // fault. The count then becomes 4, so neither branch matches again and the report
            // happens once per fault episode.
            if(mainPowerFaultCnt<tolerance){
                mainPowerFaultCnt++;
            }else if(mainPowerFaultCnt==tolerance){
                //是演示模式则不响铃
                if( !MCFacade.Instance().GetSysCfgAttr("demo","value").equals("Y")){
                    mainPowerFaultCnt++;
                    //火警优先
                    if(GetAlarmState()) {
                        FireAlarm(false);
                    }else  {
                        Alarm(true,false);
                    }
                    CTLFaultLed(true,false);
                    Exception(FaultType.MAINPWRFAULT);
                    MainPWRFault = true;
                }
            }
            //判断为故障状态
        }else{
            mainPowerFaultCnt = 0;
            //先前为故障状态
            if(MainPWRFault){
                DescFaultCnt(FaultType.MAINPWRFAULT);
                //取消后再判断设备网络状态
                if(GetDevicesState() && !BatPWRFault() && !BusFault()) {
                        if (GetAlarmState())
                        {
                            CTLAlarm(false, false);
                        }
                        CTLFaultLed(false, false);
                 }
                MainPWRFault = false;
            }
        }

        //备电故障检测
        if(BatPWRFault()){
            if(batPowerFaultCnt<tolerance){
                batPowerFaultCnt++;
            }else if(batPowerFaultCnt==tolerance){
                //是演示模式则不响铃
                if( !MCFacade.Instance().GetSysCfgAttr("demo","value").equals("Y")) {
                    batPowerFaultCnt++;
                    //火警优先
                    if(GetAlarmState()) {
                        FireAlarm(false);
                    }else  {
                        Alarm(true, false);
                    }
                    CTLFaultLed(true,false);
                    Exception(FaultType.BATPWRFAULT);
                    BatPWRFault = true;
                }
            }
            //判断为故障状态
        }else{
            // The battery flag is cleared before DescFaultCnt, while the main-power branch clears
            // its flag afterwards.
            if(BatPWRFault){
                BatPWRFault = false;
                DescFaultCnt(FaultType.BATPWRFAULT);
                if(GetDevicesState() && !MainPWRFault() && !BusFault()) {
                     if (GetAlarmState()) {
                        CTLAlarm(false, false);
                    }
                    CTLFaultLed(false,false);
                }

            }
            batPowerFaultCnt = 0;
        }
        //总线故障检查
        if(BusFault()) {
            //先前无故障
            if(!busFault) {
                busFaultCnt++;
                if (busFaultCnt >2) {
                    isreset = false;
                    busFault = true;
                    //是演示模式则不响铃
                    if( !MCFacade.Instance().GetSysCfgAttr("demo","value").equals("Y")) {
                        //火警优先
                        if(GetAlarmState()) {
                            FireAlarm(false);
                        }else  {
                            Alarm(true, false);
                        }
                        CTLFaultLed(true, false);
                    }
                    // Unlike the power faults, the bus fault is reported even in demo mode; only
                    // the alarm and LED are skipped there.
                    Exception(FaultType.BUSFAULT);
                }
            }
        }else{
            busFaultCnt = 0;
            //先前有故障为故障状态
            if (busFault) {
                isreset = true;
                // If the connection is down or a power fault is read, busFault stays latched and
                // recovery is retried on the next poll.
                if (GetConnectionState() && !MainPWRFault() && !BatPWRFault()) {
                    busFault = false;
                    DescFaultCnt(FaultType.BUSFAULT);
                    // Here the alarm is silenced without first checking GetAlarmState, unlike in
                    // the power recovery paths.
                    if (GetDevicesState()) {
                        CTLAlarm(false, false);
                        CTLFaultLed(false, false);
                    }
                }
            }
        }

        // Subclass checks run after all three built-in checks on every call.
        CTLOtherCheck();
    }

    public void CTLAlarm(Boolean hoot, boolean newThread)
    {
        // Switching the alarm on requires non-demo mode and sync-alarm enabled; switching it off
        // always goes through.
        if(!MContext.Instance().GetAppCfg().GetDemo()&& MContext.Instance().GetAppCfg().GetSyncAlarm() && hoot==true)
        {
            Alarm(hoot,newThread);
        }
        else  if(hoot==false)
        {
            Alarm(hoot,newThread);
        }
    }

    public void CTLFaultLed(boolean act, boolean newThread)
    {
        // Turning the LED on is suppressed in demo mode, but turning it off is never blocked.
        if(!MContext.Instance().GetAppCfg().GetDemo()&& act)
        {
            FaultLed(act,newThread);
        }
        else  if(act==false)
        {
            FaultLed(act,newThread);
        }
    }

    /**
     * @param parmName 参数名称
     * @param cnt      参数数量
     * @param func     功能码
     * @return
     */
    protected int GenReadFrameData(String parmName, String cnt, String func) {
        // All three generators write into the same sendBuf, so each call overwrites the previous
        // frame's bytes.
        return MContext.Instance().getIProl1().GenReadFrameData(parmName, cnt, func, sendBuf);
    }

    protected int GenWriteFrameData(String parmName, List<String> listValue, String func) {
        return MContext.Instance().getIProl1().GenWriteFrameData(parmName, listValue, func, sendBuf
        );
    }

    protected int GenNotifyFrameData(String parmName, List<String> listValue, String func) {
        return MContext.Instance().getIProl1().GenNotifyFrameData(parmName, listValue, func, sendBuf);
    }

    protected abstract void RecvFrame(int busNo, int address, RecvResult result, int[] frameData);

    /**
     * 触发MCEvent事件
     * @param me 事件
     */
    protected void TrigEvent(MCEvent me)
    {
        // Events are dispatched through the global MContext rather than through listeners held by
        // this object.
        MContext.Instance().TrigEvent(me);
    }

    /**
     * 无标识则代表暂不处理
     */
    protected abstract void CTLOtherCheck();

    /**
     * 描述故障数量
     * @param faultType
     */
    protected abstract void DescFaultCnt(FaultType faultType);

    /**
     * 描述故障发生
     * @param faultType
     */
    protected abstract void Exception(FaultType faultType);

    /**
     * 响铃
     * @param hoot
     */
    public abstract void FireAlarm(boolean hoot);


    /**
     *异步告警函数
     * */
    protected abstract void Alarm(boolean hoot, boolean newThread);

    protected abstract void FaultLed(boolean act, boolean newThread);

    /**
     * 主备电以及总线故障种类
     */
    public enum  FaultType{
        /**
         * Passed to Exception when a fault is reported and to DescFaultCnt when it clears.
         */
        MAINPWRFAULT,
        BATPWRFAULT,
        BUSFAULT
    }
}
