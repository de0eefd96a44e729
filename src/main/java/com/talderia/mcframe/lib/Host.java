/*
 * Runs request and response exchanges over USB one at a time. Under one lock, it wraps a payload
 * into a frame and queues it, then polls 64-byte reads and appends each packet's payload bytes to
 * receiveData. This stops when the protocol reports a complete frame or when TimeOut milliseconds
 * have passed. RecvData unpacks the outcome, and NotifyDevice routes it to the pool device at the
 * sent frame's bus and address, or else to the controller; for loop-card sends it also goes to
 * LoopCardInterHost. curBusNo, curAddress, offset, receiveData and the loop-card flag are shared
 * state, written during a send and read by the receive path.
 */
package com.talderia.mcframe.lib;

import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.interfaces.IProtocol;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.LoopCardInterHost;
import com.talderia.mcframe.support.RecvResult;

public class Host
{
    /**
     * RECEIVED carries a complete frame; the other two both make RecvData report
     * RecvResult.TimeOut.
     */
    private enum RecvStat{RECEIVED,DROPBUF,TIMEOUT}     //接收状态
    /**
     * volatile is required for the double-checked locking in Instance to publish a fully built
     * object.
     */
    private static volatile Host host = null;           //单例
    private int curBusNo = 0;                           //当前模板节点所属总线
    private int curAddress = 0;                         //当前模板节点地址
    /**
     * One USB read packet: payload starts at index 52, and its length is the low nibble of index
     * 3.
     */
    private int[] recvBuf = new int[64];                //接收数据缓冲
    /**
     * Collects payload bytes across packets; offset is the fill level and is reset to 0 after
     * every exchange.
     */
    private int[] receiveData = new int[1024];          //接收数据最大
    private long sendTime;                              //发送时间
    private long waitTime;                              //等待时间
    private int offset = 0;                             //缓冲偏移量
    private Object lockSend=new Object();
    private static Object singleton=new Object();

    private String module="Host";
    int readoffset=0;

    private Host()
    {
        super();
    }

    public static Host Instance()
    {
        if (host == null) {
            synchronized (singleton) {
                if (host == null) {
                    host = new Host();
                }
            }
        }
        return host;
    }

    /**
     * Milliseconds a send waits for a complete reply before giving up.
     */
    public int TimeOut = 1500;                   //超时时间
    /**
     * One-shot flag, set on each send and cleared by NotifyDevice when it forwards to
     * LoopCardInterHost.
     */
    private boolean loopCardInteraction=false;   //回环交互标志位

    public void LoopCardInterSend(int busNo,int address,
                                  byte[] buffer,   //要发送的数据
                                  int length,              //数据长度
                                  IProtocol protocol)
    {
        // Same as Send, except the reply is also forwarded to LoopCardInterHost.
        _Send(busNo,address,buffer,length,protocol,true);
    }

    public void Send(int busNo,
                     int address,             //地址
                     byte[] buffer,               //要发送的数据
                     int length,                  //数据长度
                     IProtocol protocol)
    {
       _Send(busNo,address,buffer,length,protocol,false);
    }

    public void _Send(int busNo,
                     int address,             //地址
                     byte[] buffer,               //要发送的数据
                     int length,                  //数据长度
                     IProtocol protocol,
                     boolean isLoopCardInter)
    {
        // Holding the lock makes each send-and-wait exclusive, so the shared buffers and
        // curBusNo/curAddress belong to one exchange at a time.
        synchronized (lockSend) {

            byte[] frame = protocol.CreateFrame(busNo, address, buffer, length);
            loopCardInteraction=isLoopCardInter;

            // Replies are routed by the bus and address read back from the built frame, not by the
            // arguments.
            curBusNo = protocol.GetBusNo(frame);
            curAddress = protocol.GetAddress(frame);
            USBHost.Instance().SendQueue(frame, 5);

            //调试存报文数据
            if(MContext.Instance().GetDebugTools().DebugEN()) {
                String strFrame = "";
                for (int i = 0; i < frame.length; i++) {
                    strFrame += Algorithm.IntToHexString(frame[i]) + " ";
                }
                MContext.Instance().GetDebugTools().Log(module,"Send","frame:"+strFrame,0);
            }

            // 由于模板返回帧不一定完整，需要用缓冲接收校验，如果校验不成功，继续收数
            int frameSize = 0;
            sendTime = System.currentTimeMillis();
            waitTime = System.currentTimeMillis();
            while (true) {

                // frameSize is always 0 here, since any positive value returns below.
                int len = USBHost.Instance().ReadBytes(recvBuf, frameSize);
                // Only full 64-byte packets are used; other reads fall through to the timeout
                // check.
                if (len == 64) {

                    try {

                        //拷贝从第52字节数据，追加到receiveData中
                        System.arraycopy(recvBuf, 52, receiveData, offset, recvBuf[3] & 0xF);
                    } catch (Exception ex) {
                        // A failed copy, for example when receiveData is full, ends the wait only
                        // once TimeOut has passed.
                        if (System.currentTimeMillis() - sendTime > TimeOut)
                        {
                            break;
                        }
                    }
                    //增量
                    offset += recvBuf[3] & 0xF;
                    //完整帧的长度
                    frameSize = protocol.TakeOneFrame(receiveData, offset);
                }
                if (frameSize > 0)//校验通过，通知主机接收，跳出
                {
                    // Reset before dispatch so the next send fills from the start; RecvData still
                    // reads the bytes already stored.
                    offset = 0;
                    MContext.Instance().GetDebugTools().Log(module,"Recv","frameSize:"+frameSize,0);
                    try {
                        // Exceptions from unpacking or device callbacks are printed and swallowed,
                        // so they never reach the caller of Send.
                        RecvData(RecvStat.RECEIVED, frameSize, protocol);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    return;
                }
                waitTime = System.currentTimeMillis();
                if (waitTime - sendTime >= TimeOut) {
                    break;
                }
            }
            // On the timeout path, the partial bytes are discarded by resetting offset.
            offset=0;
            // recvBuf always has 64 elements, so the DROPBUF branch is the one taken; RecvData
            // treats both statuses alike.
            if (recvBuf.length > 0)
            {
                try {
                    RecvData(RecvStat.DROPBUF, 0, protocol);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            else
            {
                try {
                    RecvData(RecvStat.TIMEOUT, 0, protocol);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    public void RecvData(RecvStat rs,int frameSize,IProtocol protocol) throws Exception{
        MContext.Instance().GetDebugTools().Log(module,"RecvData","RecvStat:"+rs.toString(),0);
        if (rs == RecvStat.RECEIVED) {
            // Unpacks the first frameSize entries of receiveData.
            int[] frameData = protocol.UnPackFrame(receiveData, frameSize);
            // A null result from the protocol is thrown here and caught in _Send.
            if(frameData==null) throw new Exception("协议组件错误,返回NULL");
            RecvResult result = protocol.GetUnPackResult();
            MContext.Instance().GetDebugTools().Log(module,"RecvData","result:"+result.toString(),0);
            NotifyDevice(curBusNo, curAddress, result, frameData);
        }
        else {
            MContext.Instance().GetDebugTools().Log(module,"RecvData","result:TimeOut",0);
            // Passing null and 0 asks the protocol for the frame data to report with a timeout;
            // that result must not be null either.
            int[] frameData = protocol.UnPackFrame(null, 0);
            if(frameData==null) throw new Exception("协议组件错误,返回NULL");
            // Both DROPBUF and TIMEOUT reach devices as RecvResult.TimeOut.
            NotifyDevice(curBusNo, curAddress, RecvResult.TimeOut, frameData);
        }
    }

    private void NotifyDevice(int busNo,int address,RecvResult result,int[] frameData)
    {
        //调试存报文数据
        if(MContext.Instance().GetDebugTools().DebugEN()) {
            String strFrameData="";
            for(int i=0;i<frameData.length;i++){
                strFrameData+=Algorithm.IntToHexString(frameData[i])+" ";
            }
            MContext.Instance().GetDebugTools().Log(module,"RecvData","frame:"+strFrameData,0);
        }

        Device dev= MContext.Instance().GetDevPool().GetDev(busNo,address);
        MContext.Instance().GetDebugTools().Log(module,"NotifyDevice","busNo:"+busNo+";address:"+address,0);

        // The flag is cleared before forwarding, so only the exchange that set it reaches
        // LoopCardInterHost.
        if(loopCardInteraction) {
            loopCardInteraction=false;
            LoopCardInterHost.Instance().RecvData(busNo, address, result, frameData);
        }
        // The device still gets the frame after LoopCardInterHost; the controller is used only
        // when no device exists at that bus and address.
        if(dev!=null) dev.OnRecvFrame(result,frameData);
        else if(MContext.Instance().GetCTL()!=null){
            MContext.Instance().GetCTL().OnRecvFrame(busNo, address, result, frameData);
        }
    }
}
