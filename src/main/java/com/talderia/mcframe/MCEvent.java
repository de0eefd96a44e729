package com.talderia.mcframe;

import com.talderia.mcframe.support.RecvResult;

public class MCEvent {
	public int busNo;

	public int address;

	public RecvResult recvResult;

	public int[] frameData;

	/**
	 * A null recvResult is stored as RecvResult.Error. A non-null frameData is copied, so later
	 * changes to the caller's array do not reach the event; a null frameData leaves the field
	 * null.
	 */
	public MCEvent(int busNo, int address, RecvResult recvResult, int[] frameData) {
		this.busNo = busNo;
		this.address = address;
		if (recvResult == null)
			this.recvResult = RecvResult.Error;
		else
			this.recvResult = recvResult;
		if (frameData != null) {
			this.frameData = new int[frameData.length];
			System.arraycopy(frameData, 0, this.frameData, 0, frameData.length);
		}
	}
}
