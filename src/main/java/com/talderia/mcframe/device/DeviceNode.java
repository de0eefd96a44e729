/*
 * Holds one node's location and decodes its one-byte status into eight boolean flags, from bit 0
 * (leftDoorState) up to bit 7 (disconnect). The disconnect flag is debounced: it is reported only
 * after a configured number of consecutive status bytes have that bit set. The running count is
 * kept across calls in faultcount.
 */
package com.talderia.mcframe.device;

import com.talderia.mcframe.MCFacade;

public class DeviceNode {
    private String type;
    private int typeID;
    private String position;
    private int busNo;
    private int address;
    /**
     * Scratch bit mask used only by SetStateAnalysis, which resets it to 1 on each call.
     */
    private int index = 1;
    private int state = 0;
    /**
     * Number of consecutive status bytes with the disconnect bit set; any byte without that bit
     * clears it.
     */
    private int faultcount = 0;
    private boolean leftDoorState;//双门谁开谁关
    private boolean rightDoorState;//双门谁开谁关
    private boolean leftDoorDCOut;
    private boolean rightDoorDCOut;
    private boolean doorfault;//光栅故障
    private boolean closeFailed;//双门关到位
    private boolean fireOnDoorOpen;//开门状态火星
    private boolean disconnect;//断线
    private boolean closing;//关门中


    public boolean isClosing() {
        return closing;
    }

    public void setClosing(boolean closing) {
        this.closing = closing;
    }

    public int getTypeID() {
        return typeID;
    }

    public void setTypeID(int typeID) {
        this.typeID = typeID;
    }

    public boolean isLeftDoorState() {
        return leftDoorState;
    }


    public boolean isRightDoorState() {
        return rightDoorState;
    }


    public boolean isLeftDoorDCOut() {
        return leftDoorDCOut;
    }


    public boolean isRightDoorDCOut() {
        return rightDoorDCOut;
    }


    public boolean isDoorfault() {
        return doorfault;
    }


    public boolean isCloseFailed() {
        return closeFailed;
    }


    public boolean isFireOnDoorOpen() {
        return fireOnDoorOpen;
    }


    public boolean isDisconnect() {
        return disconnect;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getBusNo() {
        return busNo;
    }

    public void setBusNo(int busNo) {
        this.busNo = busNo;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void SetStateAnalysis(int b) {
        // Only the low eight bits are kept. For example, b = 0x181 gives state 0x81, which sets
        // leftDoorState (bit 0) and the raw disconnect bit (bit 7) and clears every other flag.
        this.state = b & 0xFF;
        index = 1;
        leftDoorState = (state & index) == index;
        index = index << 1;
        rightDoorState = (state & index) == index;
        index = index << 1;
        leftDoorDCOut = (state & index) == index;
        index = index << 1;
        rightDoorDCOut = (state & index) == index;
        index = index << 1;
        doorfault = (state & index) == index;
        index = index << 1;
        closeFailed = (state & index) == index;
        index = index << 1;
        fireOnDoorOpen = (state & index) == index;
        index = index << 1;
        disconnect = (state & index) == index;
        //引入故障次数
        if (disconnect) {
            faultcount++;
        } else {
            faultcount = 0;
        }

        // The threshold is read from the system configuration and parsed on every call, and a
        // non-numeric value throws NumberFormatException. With a threshold of 3, the first two
        // consecutive disconnected bytes leave disconnect false and the third sets it. A threshold
        // of 0 or less makes disconnect true even when the bit is clear.
        if (faultcount >= Integer.parseInt(MCFacade.Instance().GetSysCfgAttr("nodeFaultTestCnt", "value"))) {
            disconnect = true;
        } else {
            disconnect = false;
        }
    }

}
