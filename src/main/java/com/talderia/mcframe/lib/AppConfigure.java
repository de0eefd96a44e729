/*
 * Holds application settings in which a stored zero means unset, and each getter then returns a
 * default. Flags arrive as "Y"/"N" strings. The mutable flags and intervals are guarded by their
 * own lock objects, while the bus and device counts are read and written without locking.
 */
package com.talderia.mcframe.lib;

public class AppConfigure {
    /**
     * Each lock guards a single field, so access to one setting never blocks access to another.
     */
    private Object lockSyncAlarm = new Object();
    private Object lockDemo = new Object();
    private Object lockPoolInvl = new Object();
    private Object lockFaultTestInvl = new Object();
    private Object lockFaultCnt = new Object();

    /**
     * Zero counts as unset, so SetBusMax(0) makes this return 50. Any other value, even a negative
     * one, is returned unchanged.
     */
    public int GetBusMax() { return busMax == 0 ? 50 : busMax; }
    public void SetBusMax(int busMax) { this.busMax = busMax; }
    private int busMax;
    public int GetBusAmount() { return busAmount == 0 ? 4 : busAmount; }
    public void SetBusAmount(int busAmount) { this.busAmount = busAmount; }
    private int busAmount;
    public int GetDevAmount() { return deviceAmount == 0 ? 64 : deviceAmount; }
    public void SetDevAmount(int devAmount) { this.deviceAmount = devAmount; }
    private int deviceAmount;
    public boolean GetSyncAlarm() {
        synchronized (lockSyncAlarm) {
            return syncAlarm;
        }
    }
    public void SetSyncAlarm(String yn) {
        synchronized (lockSyncAlarm) {
            // Any value other than exactly "Y" or "N", such as "y", enables alarms. A null
            // argument throws NullPointerException from equals.
            if (yn.equals("Y")) this.syncAlarm = true;
            else if (yn.equals("N")) this.syncAlarm = false;
            else this.syncAlarm = true;
        }
    }
    private boolean syncAlarm;
    public boolean GetDemo() {
        synchronized (lockDemo) {
            return demo;
        }
    }
    public void SetDemo(String yn) {
        synchronized (lockDemo) {
            // Unlike SetSyncAlarm, an unrecognised value here turns demo mode off.
            if (yn.equals("Y")) this.demo = true;
            else if (yn.equals("N")) this.demo = false;
            else this.demo = false;
        }
    }
    private boolean demo;
    public int getPoolInvl() {
        synchronized (lockPoolInvl) {
            // The default is written back, so after the first read the field holds 50 until
            // setPoolInvl changes it.
            if (poolInvl==0) poolInvl=50;
            return poolInvl;
        }
    }

    public void setPoolInvl(int invl) {
        synchronized (lockPoolInvl) {
            this.poolInvl = invl;
        }
    }
    private int poolInvl;

    public int getFaultTestInvl() {
        synchronized (lockFaultTestInvl) {
            if (faultTestInvl==0) faultTestInvl=20;
            return faultTestInvl;
        }
    }

    public void setFaultTestInvl(int invl) {
        synchronized (lockFaultTestInvl) {
            this.faultTestInvl = invl;
        }
    }
    private int faultTestInvl;

    public int GetFaultCnt() {
        synchronized (lockFaultCnt) {
            // Unlike the interval getters, the default is not stored here, so the field stays
            // zero.
            return faultCnt==0 ? 50 : faultCnt;
        }
    }

    public void SetFaultCnt(int cnt) {
        synchronized (lockFaultCnt) {
            this.faultCnt = cnt;
        }
    }

    private int faultCnt;


}
