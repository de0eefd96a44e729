/*
 * Drives USBHost and Host end to end against the UsbBoard stub. The board is attached with an
 * alarm preset and the USB link is opened. MOCAPLUS frames then read and write loop-card registers
 * and read the controller clock. The last steps meet a silent card and a noisy link.
 */
package com.talderia.mcframe.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.talderia.mcframe.components.MOCAPLUS;
import com.talderia.mcframe.support.RecvResult;
import com.talderia.stubs.UsbBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class USBHostTest {

	/**
	 * The last frame MOCAPLUS unpacked, captured by the override below.
	 */
	private int[] got;

	@Test
	public void readsAndWritesLoopCardRegistersOverUsb() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		UsbBoard.Attach(c);
		UsbBoard.Alarm(1, 2, 3, true);
		USBHost u = USBHost.Instance();
		// Uses the Robolectric UsbManager, where Attach registered the board with permission.
		u.myUsbManager = (UsbManager) c.getSystemService(Context.USB_SERVICE);
		u.SetShowErrorHandler(new Handler(Looper.getMainLooper()));
		u.enumerateDevice();
		u.findInterface();
		u.openDevice();
		u.assignEndpoint();
		u.SetBaud();
		assertTrue(u.isDeviceOpen);

		MOCAPLUS p = new MOCAPLUS() {
			@Override
			public int[] UnPackFrame(int[] buf, int frameSize) {
				return got = super.UnPackFrame(buf, frameSize);
			}
		};
		byte[] buf = new byte[64];
		int len = p.GenReadFrameData("4E03", "3", null, buf);   // node 2's fault/fault/status registers
		Host.Instance().Send(1, 1, buf, len, p);
		assertEquals(RecvResult.Success, p.GetUnPackResult());
		// Alarm(1, 2, 3, true) set bit 2 of node 2's status register, 0x4E02 + 3 = 0x4E05. That is
		// the third register read, so it gives 4.
		assertEquals(4, (got[9] << 8) + got[10]);

		len = p.GenWriteFrameData("0300", Arrays.asList("8"), null, buf);
		Host.Instance().Send(1, 1, buf, len, p);
		assertEquals(RecvResult.Success, p.GetUnPackResult());
		// The board applied the write to bus 1's register 0x300 and echoed it, so Get shows 8.
		assertEquals(8, UsbBoard.Get(1, 0x300));

		Host.Instance().Send(31, 0xFE, buf, p.GenReadFrameData("00FC", "3", null, buf), p);   // the controller's clock
		assertEquals(RecvResult.Success, p.GetUnPackResult());

		UsbBoard.Answer(2, false);   // a silent loop card times out
		Host.Instance().Send(2, 2, buf, p.GenReadFrameData("0601", "1A", null, buf), p);
		// The board sends a silent card's read no reply at all, so it ends in TimeOut.
		assertEquals(RecvResult.TimeOut, p.GetUnPackResult());

		UsbBoard.Noise(true);   // noise overflows the receive buffer: that read times out, the next one works
		Host.Instance().Send(2, 2, buf, p.GenReadFrameData("0601", "1A", null, buf), p);
		UsbBoard.Noise(false);
		Host.Instance().Send(1, 1, buf, p.GenReadFrameData("4E03", "3", null, buf), p);
		assertEquals(RecvResult.Success, p.GetUnPackResult());
	}
}
