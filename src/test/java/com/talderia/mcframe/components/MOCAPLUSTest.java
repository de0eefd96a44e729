/*
 * Unit tests of MOCAPLUS framing: building read requests with a Modbus CRC, cutting one frame out
 * of a received int buffer with TakeOneFrame, and UnPackFrame's result codes. The reply tests
 * first pass a request through GetBusNo, as the address check relies on it. JUnit creates a new
 * test object for each method, so the parser never carries state across tests.
 */
package com.talderia.mcframe.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.talderia.mcframe.support.RecvResult;

import org.junit.Test;

public class MOCAPLUSTest {

	private final MOCAPLUS p = new MOCAPLUS();

	/**
	 * GenReadFrameData writes register and count into buf and returns their length; CreateFrame
	 * adds address, function and CRC.
	 */
	private byte[] ReadFrame(int busNo, int address, String reg, String cnt) {
		byte[] buf = new byte[16];
		int len = p.GenReadFrameData(reg, cnt, "", buf);
		return p.CreateFrame(busNo, address, buf, len);
	}

	private static int[] Ints(int... v) {
		return v;
	}

	@Test
	public void readRequestIsFramedWithModbusCrcLowByteFirst() {
		// 01 03 00 00 00 01 has CRC 0x0A84, sent low byte first as 84 0A.
		assertArrayEquals(new byte[]{1, 3, 0, 0, 0, 1, (byte) 0x84, 0x0A}, ReadFrame(1, 1, "0000", "0001"));
		// the controller on bus 31 carries the bus number in the high bits of the register
		byte[] ctl = ReadFrame(31, 0xFE, "00FC", "0003");
		// The register's high byte 0x00 becomes 31 << 3 = 0xF8.
		assertEquals((byte) 0xF8, ctl[2]);
		assertEquals(31, p.GetBusNo(ctl));
	}

	@Test
	public void readReplyIsAcceptedAndWrongCrcRefused() {
		p.GetBusNo(ReadFrame(1, 1, "0601", "0001"));
		// [addr][03][cnt][data][crc] padded with zeros to 10 bytes
		int[] reply = Ints(1, 3, 0, 1, 0x12, 0x34, 0, 0, 0, 0);
		byte[] b = new byte[8];
		for (int i = 0; i < 6; i++) b[i] = (byte) reply[i];
		// Computes the CRC over the first 6 bytes and writes it into b[6] and b[7], which are
		// copied into the reply.
		com.talderia.mcframe.support.CRC.ModbusCRC16AndAdd(b, 6);
		reply[6] = b[6] & 0xff;
		reply[7] = b[7] & 0xff;
		int size = p.TakeOneFrame(reply, 10);
		assertEquals(8, size);
		// The result is the length, 6 = 8 − 2 CRC bytes, followed by those six bytes.
		assertArrayEquals(Ints(6, 1, 3, 0, 1, 0x12, 0x34), p.UnPackFrame(reply, size));
		assertEquals(RecvResult.Success, p.GetUnPackResult());

		// A broken CRC gives Exception; zero received bytes gives TimeOut.
		reply[7] ^= 0xff;
		p.UnPackFrame(reply, size);
		assertEquals(RecvResult.Exception, p.GetUnPackResult());
		p.UnPackFrame(reply, 0);
		assertEquals(RecvResult.TimeOut, p.GetUnPackResult());
	}

	@Test
	public void writeAckIsTenBytesAndAReplyFromAnotherAddressIsAnError() {
		int[] ack = Ints(2, 0x10, 6, 1, 0, 1, 0, 0, 0, 0);
		assertEquals(8, p.TakeOneFrame(ack, 10));
		// With only 9 of the 10 bytes present, no frame is taken.
		assertEquals(0, p.TakeOneFrame(ack, 9));

		p.GetBusNo(ReadFrame(1, 1, "0601", "0001"));
		byte[] b = new byte[8];
		// A valid CRC from address 2 answering a request to address 1 gives Error, unlike the bad
		// CRC's Exception.
		b[0] = 2; b[1] = 3; b[3] = 1;
		com.talderia.mcframe.support.CRC.ModbusCRC16AndAdd(b, 6);
		int[] reply = new int[10];
		for (int i = 0; i < 8; i++) reply[i] = b[i] & 0xff;
		p.UnPackFrame(reply, 8);
		assertEquals(RecvResult.Error, p.GetUnPackResult());
	}
}
