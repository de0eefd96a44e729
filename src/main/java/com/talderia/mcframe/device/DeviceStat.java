package com.talderia.mcframe.device;

/**
 * 设备状态
 */
public enum  DeviceStat {
    /**
     * 在线
     */
     Online,
    /**
     * 断线
     */
    Offline,
    /**
     * 超时
     */
    TimeOut
}
