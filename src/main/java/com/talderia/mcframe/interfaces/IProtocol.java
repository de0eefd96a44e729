/*
 * Declares a bus protocol contract: build write, read or notify payloads into a caller's buffer,
 * wrap a payload into a frame for a bus and address, extract a complete frame from received data,
 * and unpack it with a result status.
 */
package com.talderia.mcframe.interfaces;

import com.talderia.mcframe.support.RecvResult;

import java.util.List;

public interface IProtocol
{
    int GenWriteFrameData(String writeID, List<String> writeValues, String WriteValueType, byte[] frameBuf);

    int GenReadFrameData(String readBeginID, String readCnt, String readValueType, byte[] frameBuf);

    int GenNotifyFrameData(String toID, List<String> idList, String dataType, byte[] frameBuf);

    byte[] CreateFrame(int busNo,int address,byte[] frameData,int frameLen);

    int GetBusNo(byte[] buffer);

    int GetAddress(byte[] buffer);

    int[] UnPackFrame(int[] frameData, int length);

    RecvResult GetUnPackResult();

    int TakeOneFrame(int[] buf, int offset);

}
