/*
 * Builds Modbus-style request frames for read (function 3), write (function 16) and notify
 * (function 9) from hex-encoded strings, then frames and CRC-protects them in CreateFrame.
 * GetBusNo parses an outgoing frame into lastStatus. GetAddress and UnPackFrame then read
 * lastStatus, so the frame must pass through GetBusNo before either is called. On the receive
 * side, TakeOneFrame finds the length of a complete reply. UnPackFrame checks that reply and
 * stores an outcome that GetUnPackResult returns.
 */
package com.talderia.mcframe.components;

import com.talderia.mcframe.interfaces.IProtocol;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.CRC;
import com.talderia.mcframe.support.RecvResult;

import java.util.List;

/*
 * MOCAPLUS组件（通讯协议组件）
 */
public class MOCAPLUS implements IProtocol {

    /**
     * Holds the address, function code, bus number and start register of the last frame given to
     * GetBusNo. Replies are checked against these values and tagged with them.
     */
    private LastStatus lastStatus = new LastStatus();

    /**
     * Starts as Fault and is overwritten by every UnPackFrame call.
     */
    private RecvResult result = RecvResult.Fault;

    @Override
    public int GetBusNo(byte[] frame) {
        lastStatus.SetLastStatus(frame);
        return lastStatus.busNo;
    }

    @Override
    public int GetAddress(byte[] frame) {
        // Does no parsing; it only returns the address stored by the last GetBusNo call.
        return lastStatus.address;
    }

    @Override
    public int GenReadFrameData(String parmName, String cnt, String func, byte[] buf) {
        buf[0] = 0x03;

        // Each word is written high byte first, then low byte.
        int w = Algorithm.StringToWord(parmName, 2, 16);
        buf[1] = (byte) (w >> 8);
        buf[2] = (byte) (w & 0xff);

        w = Algorithm.StringToWord(cnt, 2, 16);
        buf[3] = (byte) (w >> 8);
        buf[4] = (byte) (w & 0xff);

        return 5;
    }

    @Override
    public int GenWriteFrameData(String parmName, List<String> listValue, String func, byte[] buf) {
        buf[0] = 16;

        int w = Algorithm.StringToWord(parmName, 2, 16);

        buf[1] = (byte) (w >> 8);
        buf[2] = (byte) (w & 0xff);

        // The count is cast to a byte before being written as a word, so only its low eight bits
        // survive.
        String data = Algorithm.IntToHexString((byte) listValue.size());

        w = Algorithm.StringToWord(data, 2, 16);
        buf[3] = (byte) (w >> 8);
        buf[4] = (byte) (w & 0xff);
        // Values start at index 6, two bytes each. For example, two values give a length of 2*2+6
        // = 10.
        buf[5] = 0;

        int i = 0;
        for (int j = 0; j < listValue.size(); j++) {
            w = Algorithm.StringToWord(listValue.get(j), 2, 16);
            buf[i + 6] = (byte) (w >> 8);
            buf[i + 7] = (byte) (w & 0xff);
            i = i + 2;
        }

        return listValue.size() * 2 + 6;
    }

    @Override
    public int GenNotifyFrameData(String parmName, List<String> listValue, String func, byte[] buf) {
        // Same layout as the write frame; only the function code differs.
        buf[0] = 9;

        int w = Algorithm.StringToWord(parmName, 2, 16);

        buf[1] = (byte) (w >> 8);
        buf[2] = (byte) (w & 0xff);

        String data = Algorithm.IntToHexString((byte) listValue.size());

        w = Algorithm.StringToWord(data, 2, 16);
        buf[3] = (byte) (w >> 8);
        buf[4] = (byte) (w & 0xff);
        buf[5] = 0;

        int i = 0;
        for (int j = 0; j < listValue.size(); j++) {
            w = Algorithm.StringToWord(listValue.get(j), 2, 16);
            buf[i + 6] = (byte) (w >> 8);
            buf[i + 7] = (byte) (w & 0xff);
            i = i + 2;
        }

        return listValue.size() * 2 + 6;
    }


    @Override
    public byte[] CreateFrame(int busNo, int address, byte[] data, int dataLen) {
        // The frame holds the address byte, the dataLen data bytes and two CRC bytes. For example,
        // dataLen 5 gives an 8-byte frame.
        byte[] frame = new byte[dataLen + 3];

        frame[0] = (byte)address;
        frame[1] = data[0];

        // For bus 31 the bus number fills the top five bits of the third byte (31<<3 = 0xF8),
        // leaving the low three bits for the register high byte. SetLastStatus reverses this.
        if(busNo==31)
            frame[2] = (byte) (busNo<<3 | data[1]);
        else
            frame[2] = data[1];

        System.arraycopy(data, 2, frame, 3, dataLen-2);
        // The CRC covers the first dataLen+1 bytes and is stored in the two bytes after them.
        CRC.ModbusCRC16AndAdd(frame, dataLen+1);
        return frame;
    }

    @Override
    public int TakeOneFrame(int[] recvBuf, int size) {
        // Stays 0 when no complete frame is recognised yet.
        int i = 0;

        //写应答或异常应答：接收10字节，有效帧长8字节
        if (size > 6 && (((recvBuf[1] == 0x10 && size == 10) ||
                ((recvBuf[1] & 0x80) == 0x80 && size == 10)) ||
                ((recvBuf[1] & 0x83) == 0x83 && size == 10))) {
            i = 8;
        } else if (size > 6 && ((recvBuf[0] == 0xfe && size == Algorithm.CombineTwoBytes(recvBuf[2], recvBuf[3]) * 2 + 6) ||
                (size == Algorithm.CombineTwoBytes(recvBuf[2], recvBuf[3]) * 2 + 6 + (10 - (Algorithm.CombineTwoBytes(recvBuf[2], recvBuf[3]) * 2 + 6) % 10)))) {
            // The word at indices 2 and 3 gives a count n, and the frame length is n*2+6. The size
            // matches either exactly when the first byte is 0xfe, or padded up to the next
            // multiple of 10. For example, n=3 gives 12, and a size of 20 is accepted.
            i = Algorithm.CombineTwoBytes(recvBuf[2], recvBuf[3]) * 2 + 6;
        } else if (size > 6 && (Algorithm.CombineTwoBytes(recvBuf[2], recvBuf[3]) * 2 + 6) % 10 == 0 &&
                (size == Algorithm.CombineTwoBytes(recvBuf[2], recvBuf[3]) * 2 + 6)) {
            // When n*2+6 is already a multiple of 10, the padding above adds a full 10. This
            // branch therefore accepts the exact size, e.g. n=2 with size 10.
            i = Algorithm.CombineTwoBytes(recvBuf[2], recvBuf[3]) * 2 + 6;
        }

        return i;
    }

    @Override
    public int[] UnPackFrame(int[] buf, int frameSize) {
        int[] frameData;
        // Every failure path still returns the three stored header values, so the caller knows
        // which request it concerns.
        if (frameSize == 0) {
            frameData = new int[]{lastStatus.startRegHi, lastStatus.startRegLow, lastStatus.fun};
            result = RecvResult.TimeOut;
            return frameData;
        } else {

            // The last two bytes are the received CRC, compared with one computed over all earlier
            // bytes.
            int crc = Algorithm.CombineTwoBytes(buf[frameSize - 2], buf[frameSize - 1]);
            int crc1 = CRC.ModbusCRC16(buf, frameSize - 2);

            MContext.Instance().GetDebugTools().Log("MOCAPLUS", "UnPackFrame", "crc:" + crc, 1);
            MContext.Instance().GetDebugTools().Log("MOCAPLUS", "UnPackFrame", "crc1:" + crc1, 1);

            if (crc != crc1) {
                frameData = new int[]{lastStatus.startRegHi, lastStatus.startRegLow, lastStatus.fun};
                result = RecvResult.Exception;
                return frameData;
            } else if (buf[1] == 0x83) {
                frameData = new int[]{lastStatus.startRegHi, lastStatus.startRegLow, lastStatus.fun};
                result = RecvResult.Error;
                return frameData;
            } else if (buf[1] == 0x90) {
                frameData = new int[]{lastStatus.startRegHi, lastStatus.startRegLow, lastStatus.fun};
                result = RecvResult.Error;
                return frameData;
            }
            else if (buf[0] != lastStatus.address || buf[1] != lastStatus.fun) {
                // The reply must match the address and function code of the last request.
                frameData = new int[]{lastStatus.startRegHi, lastStatus.startRegLow, lastStatus.fun};
                result = RecvResult.Error;
                return frameData;
            }
            else {
                // Three header values come first, then the frameSize-4 bytes from index 2 up to
                // the CRC, giving frameSize-1 entries.
                frameData = new int[frameSize - 1];
                frameData[0] = lastStatus.startRegHi;
                frameData[1] = lastStatus.startRegLow;
                frameData[2] = lastStatus.fun;

                System.arraycopy(buf, 2, frameData, 3, frameSize - 4);
            }

            result = RecvResult.Success;
            return frameData;
        }
    }

    @Override
    public RecvResult GetUnPackResult() {
        return result;
    }

    private class LastStatus {
        public int address;
        public int busNo;
        public int fun;
        public int startRegHi;
        public int startRegLow;

        public void SetLastStatus(byte[] frame) {
            this.address = frame[0] & 0xff;
            this.fun = frame[1] & 0xff;
            // Top five bits equal to 31 mark the bus-31 encoding. In that case only the low three
            // bits hold the register high byte; otherwise the bus number is the address.
            if (((frame[2] & 0xf8) >> 3) == 31) {
                this.busNo = 31;
            } else {
                this.busNo = this.address;
            }
            if (((frame[2] & 0xf8) >> 3) == 31) {
                this.startRegHi = frame[2] & 0x07;
            } else {
                this.startRegHi = frame[2] & 0xff;
            }
            this.startRegLow = frame[3] & 0xff;
        }
    }

}
