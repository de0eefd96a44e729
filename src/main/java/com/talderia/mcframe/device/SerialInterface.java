package com.talderia.mcframe.device;

/**
 * 串口设备接口（USBHost 中仅用作数组类型）
 */
public interface SerialInterface {
}
