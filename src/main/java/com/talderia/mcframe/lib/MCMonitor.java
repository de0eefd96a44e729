/*
 * Runs one background thread that, while enabled, checks one pool device per pass in round-robin
 * order. On each check it drives the device's real-time poll and marks it Offline once it has
 * stayed timed out for the configured fault interval. About once a second the same thread polls
 * the controller and runs its fault check, and each pass is padded with sleep to last roughly the
 * configured poll interval. Run starts the thread, which waits until Resume sets the run flag.
 * Suspend and Stop clear the flag, and the thread parks at the start of its next pass.
 */
package com.talderia.mcframe.lib;

import com.talderia.mcframe.device.CTL;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.mcframe.support.RecvResult;

public class MCMonitor
{
    private Object lockRMonitor = new Object();
    /**
     * Starts false, so the thread started by Run waits until Resume; guarded by lockRMonitor.
     */
    private boolean RMonitorCTL = false;//RMonitor线程控制变量
    /**
     * Time of the last controller check; only the monitor thread writes it.
     */
    private long ctlTime;
    private long nowTime;
    private String tag="MCMonitor";


    private Thread thrRealTimeMonitor;

    private static volatile MCMonitor monitor = null;//单例
    private static Object singleton=new Object();

    private MCMonitor()
    {
        // Created once; Run starts it only if not alive, and run's loop has no exit, so it never
        // finishes.
        this.thrRealTimeMonitor = new ThrRealTimeMonitor();
    }

    public static MCMonitor Instance()
    {
        if (monitor == null) {
            synchronized (singleton) {
                if (monitor == null) {
                    monitor = new MCMonitor();
                }
            }
        }
        return monitor;
    }

    public void Run()
    {
        if (!thrRealTimeMonitor.isAlive())
            this.thrRealTimeMonitor.start();
        try {
            // A short pause lets the thread reach its wait or first pass before Run returns.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has the same effect as Suspend: the thread parks at its next flag check rather than ending.
     */
    public void Stop()
    {
        synchronized (lockRMonitor) {
            //使线程暂停
            this.RMonitorCTL = false;
        }
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void Suspend()
    {
        synchronized (lockRMonitor) {
            //使线程暂停
            this.RMonitorCTL = false;
        }
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void Resume()
    {
        synchronized (lockRMonitor) {
            //使线程继续
            this.RMonitorCTL = true;
            // Wakes the monitor thread if it is parked in wait.
            lockRMonitor.notify();
        }
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //轮询设备池，设备超时持续超过指定时间则下线；定期检查控制器状态
    private class ThrRealTimeMonitor extends Thread {
        private String func="ThrRealTimeMonitor";
        private int cnt;

        @Override
        public void run() {

            MContext.Instance().GetDebugTools().Log(tag,func,"thrStart",0);
            // Position in the pool snapshot; it moves ahead by one device per pass.
            int devIndex=0;
            ctlTime = System.currentTimeMillis();
            while (true) {

                try {

                    synchronized (lockRMonitor) {
                        // The flag is checked once per pass, so a pass already running finishes
                        // before the thread parks.
                        if (!RMonitorCTL) {
                            MContext.Instance().GetDebugTools().Log(tag,func,"thrWait",0);
                            lockRMonitor.wait();
                        }
                    }
                    //增加跟踪次数
                    cnt++;
                    MContext.Instance().GetDebugTools().Log(tag,func,"thrBegin",cnt,0);

                    nowTime = System.currentTimeMillis();

                    // Timed after the wait, so parked time never counts toward pacing.
                    long uBegin = System.currentTimeMillis();
                    long uEnd = System.currentTimeMillis();
                    Device dev = MContext.Instance().GetDevPool().GetDevByList(devIndex);
                    // Past the last device, or with an empty pool, the index wraps to 0; if the
                    // result is still null, the pass skips device work.
                    if(dev==null){
                        devIndex=0;
                        dev = MContext.Instance().GetDevPool().GetDevByList(devIndex);
                    }
                    if (dev!=null) {
                        MContext.Instance().GetDebugTools().Log(tag,func,"busNo:"+dev.getBusNo()+"address:"+dev.getAddress(),1);
                        devIndex++;
                        dev.RealTimeMonitor(false);

                        //处理设备离线和上线
                        if (dev.getDevStat() == DeviceStat.TimeOut) {
                            // A bus-wide controller fault, or a device marked as recovering,
                            // resets the fault clock so the timeout is not held against the
                            // device.
                            if ((MContext.Instance().GetCTL() != null && MContext.Instance().GetCTL().BusFault()) || dev.getRecover()) {
                                dev.setFaultHappendTime(0);
                                dev.setRecover(false);
                            } else {
                                if(dev.getFaultHappendTime()==0) {
                                    // The clock starts on the first timed-out pass and is kept on
                                    // later ones.
                                    dev.setFaultHappendTime(System.currentTimeMillis());
                                }
                            }
                            // Example: with a fault interval of 3000 ms, a clock started at 10000
                            // marks the device Offline on the first pass at or after 13000.
                            if (dev.getFaultHappendTime() > 0 && nowTime - dev.getFaultHappendTime() >= MContext.Instance().GetAppCfg().getFaultTestInvl()) {
                                dev.setDevStat(DeviceStat.Offline);
                                dev.setFaultHappendTime(0);
                                // Tells the device about the transition with a Fault result and no
                                // frame data.
                                dev.OnRecvFrame(RecvResult.Fault, null);
                            }
                        } else {
                            // Any status other than TimeOut clears the clock, so the timeout must
                            // be continuous.
                            dev.setFaultHappendTime(0);
                        }
                    }

                    // The controller is checked at most once per 1000 ms, on whichever pass
                    // crosses that mark.
                    if (nowTime - ctlTime >= 1000) {
                        CTL ctl = MContext.Instance().GetCTL();
                        if (ctl != null) {
                            ctl.ReadCTLStat(false);
                            //恢复设备运行故障
                            ctl.CTLCheck(MContext.Instance().GetAppCfg().GetFaultCnt());
                        }
                        ctlTime = System.currentTimeMillis();
                    }

                    MContext.Instance().GetDebugTools().Log(tag,func,"thrEnd",cnt,0);

                    //动态休眠保证循环时间给定的时间
                    uEnd = System.currentTimeMillis();

                    // Example: with a 100 ms poll interval, a 30 ms pass sleeps 70 ms; an 85 ms
                    // pass does not sleep, since 85 is not below 80.
                    if (uEnd - uBegin < MContext.Instance().GetAppCfg().getPoolInvl() - 20) {
                        Thread.sleep(MContext.Instance().GetAppCfg().getPoolInvl() - (uEnd - uBegin));
                    }
                }catch(Exception ex){
                    // Exceptions, including an interrupt during wait or sleep, are printed and the
                    // loop goes on.
                    ex.printStackTrace();
                }
            }
        }
    }
}
