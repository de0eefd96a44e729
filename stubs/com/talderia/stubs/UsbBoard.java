package com.talderia.stubs;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.talderia.mcframe.support.CRC;

import org.robolectric.Shadows;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for a device: the panel's USB board. It multiplexes the loop cards (Modbus address = bus number) and
 * the controller board (address 0xFE on bus 31) over one USB link (product id 0x88, interface 0, endpoint 0 IN,
 * endpoint 1 OUT). Every address holds its registers: reads are answered from them, writes are applied to them.
 * Its nodes come from stubs/board.properties; a test or a run changes them through the methods below.
 * ShadowUsbBoardConnection routes the app's bulkTransfer calls here.
 */
public class UsbBoard {
	public static final int CTL = 0xFE;

	private static final Map<Integer, int[]> regs = new HashMap<>();   // address -> registers
	private static final Set<Integer> silent = new HashSet<>();         // loop cards that do not answer
	private static final List<int[]> writes = new ArrayList<>();        // {address, reg, values...}
	private static final Map<String, Integer> ctlNames = new HashMap<>(); // FDM.xml name -> controller register
	private static final Set<Integer> held = new HashSet<>();           // controller registers the hardware sets
	private static final byte[] out = new byte[512];
	private static int outLen;
	private static final byte[] in = new byte[1024];
	private static int inPos, inLen;
	private static long clockOffset;                                    // kept by Attach: the board's clock keeps time
	private static final Set<Integer> read = new HashSet<>();           // addresses the app read from
	private static boolean noise;                                       // the link carries noise, no answers

	/** Puts the board on the USB bus of the (Robolectric) device, with permission; call before MainActivity starts. */
	public static synchronized void Attach(Context context) throws Exception {
		regs.clear(); silent.clear(); writes.clear(); ctlNames.clear(); held.clear(); read.clear();
		outLen = 0; inPos = inLen = 0; noise = false;
		try (InputStream is = context.getAssets().open("FDM.xml")) {
			NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getElementsByTagName("*");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				if (e.hasAttribute("hex") && !ctlNames.containsKey(e.getTagName()))
					ctlNames.put(e.getTagName(), Integer.parseInt(e.getAttribute("hex"), 16));
			}
		} catch (java.io.FileNotFoundException e) {
			// no FDM.xml: controller registers can only be named by number
		}
		Properties p = new Properties();
		try (InputStreamReader r = new InputStreamReader(new FileInputStream("stubs/board.properties"), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		regs.put(CTL, new int[0x800]);
		for (String b : p.getProperty("cards", "").split(","))
			if (!b.trim().isEmpty()) regs.put(Integer.parseInt(b.trim()), new int[0x10000]);
		for (String k : p.stringPropertyNames()) {
			String[] v = p.getProperty(k).split(",");
			if (k.startsWith("node.")) {
				String[] ba = k.split("\\.");
				Node(Integer.parseInt(ba[1]), Integer.parseInt(ba[2]), Integer.parseInt(v[0].trim()),
						Integer.parseInt(v[1].trim(), 16), v.length > 2 ? v[2].trim() : "");
				if (v.length > 3) {
					String[] s = v[3].trim().split("\\s+");
					for (int c = 0; c < s.length; c++)
						Value(Integer.parseInt(ba[1]), Integer.parseInt(ba[2]), c + 1, Integer.parseInt(s[c]));
				}
			} else if (k.startsWith("ctl.")) {
				regs.get(CTL)[CtlReg(k.substring(4))] = Integer.decode(v[0].trim());
			}
		}
		if (ctlNames.containsKey("POWER_STA")) held.add(ctlNames.get("POWER_STA"));
		if (ctlNames.containsKey("BAT_STA")) held.add(ctlNames.get("BAT_STA"));

		UsbEndpoint epIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint epOut = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface intf = new UsbInterface(0, 0, "board", 0xFF, 0, 0);
		intf.setEndpoints(new UsbEndpoint[]{epIn, epOut});
		UsbConfiguration conf = new UsbConfiguration(1, "board", 0x80, 50);
		conf.setInterfaces(new UsbInterface[]{intf});
		UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x88, 0, 0, 0, "Talderia", "USB board",
				"1.0", new UsbConfiguration[]{conf}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev, true);
	}

	private static int CtlReg(String name) {
		if (ctlNames.containsKey(name)) return ctlNames.get(name);
		try {
			return Integer.parseInt(name, 16);
		} catch (NumberFormatException e) {
			throw new IllegalStateException("FDM.xml has no " + name);
		}
	}

	private static int[] Card(int bus) {
		int[] r = regs.get(bus);
		if (r == null) throw new IllegalArgumentException("no loop card on bus " + bus);
		return r;
	}

	// ---------------------------------------------------------------- changes by a test or a run

	/** Adds (or replaces) a node: MAC, type id, channel types (T temperature, L leakage, - closed). */
	public static synchronized void Node(int bus, int address, int mac, int typeId, String channels) {
		int[] r = Card(bus);
		int a = address - 1;
		r[0x200 + a] = typeId;
		r[0x800 + 2 * a] = mac >>> 16;
		r[0x801 + 2 * a] = mac & 0xFFFF;
		int t = 0;
		for (int c = 0; c < channels.length() && c < 10; c++)
			t |= (channels.charAt(c) == 'T' ? 2 : channels.charAt(c) == 'L' ? 1 : 0) << (2 * c);
		r[0x3600 + 2 * a] = t & 0xFFFF;
		r[0x3601 + 2 * a] = t >>> 16;
		int n = 0;
		for (int i = 0; i < 200; i++) if (r[0x800 + 2 * i] != 0 || r[0x801 + 2 * i] != 0) n++;
		r[0x61A] = n;   // devices the loop card has found
	}

	/** Sampled value of a channel (0.1 ℃ for temperature, mA for leakage). */
	public static synchronized void Value(int bus, int address, int channel, int value) {
		Card(bus)[0x5100 + 10 * (address - 1) + channel - 1] = value;
	}

	/** Alarm of a channel on or off (status register bit channel-1). */
	public static synchronized void Alarm(int bus, int address, int channel, boolean on) {
		int[] r = Card(bus);
		int s = 0x4E02 + 3 * (address - 1);
		r[s] = on ? r[s] | 1 << (channel - 1) : r[s] & ~(1 << (channel - 1));
	}

	/** Fault of a channel: 0 none, 1 break, 2 short (2 bits a channel in the two fault registers). */
	public static synchronized void Fault(int bus, int address, int channel, int kind) {
		int[] r = Card(bus);
		int f0 = 0x4E00 + 3 * (address - 1);
		int f = (r[f0 + 1] << 16 | r[f0]) & ~(3 << 2 * (channel - 1)) | (kind & 3) << 2 * (channel - 1);
		r[f0] = f & 0xFFFF;
		r[f0 + 1] = f >>> 16;
	}

	/** Node disconnected from its loop (status bit 0x8000) or back. */
	public static synchronized void Disconnect(int bus, int address, boolean off) {
		int[] r = Card(bus);
		int s = 0x4E02 + 3 * (address - 1);
		r[s] = off ? r[s] | 0x8000 : r[s] & ~0x8000;
	}

	/** The loop card stops answering (false) or answers again (true). */
	public static synchronized void Answer(int bus, boolean on) {
		Card(bus);
		if (on) silent.remove(bus); else silent.add(bus);
	}

	/** Mains supply of the controller healthy or failed (POWER_STA non-zero = healthy). */
	public static synchronized void Mains(boolean ok) {
		regs.get(CTL)[CtlReg("POWER_STA")] = ok ? 1 : 0;
	}

	/** Backup battery of the controller healthy or failed (BAT_STA non-zero = healthy). */
	public static synchronized void Battery(boolean ok) {
		regs.get(CTL)[CtlReg("BAT_STA")] = ok ? 1 : 0;
	}

	/** Sets the controller's clock (SYSTIME1..3), which runs on from there, also across Attach. */
	public static synchronized void Time(Calendar at) {
		clockOffset = at.getTimeInMillis() - System.currentTimeMillis();
	}

	/** Sets a register of an address (a loop card's bus number or CTL) to a value. */
	public static synchronized void Set(int address, int reg, int value) {
		regs.get(address)[reg] = value;
	}

	/** The link carries endless noise instead of the answers (true) or the answers again (false). */
	public static synchronized void Noise(boolean on) {
		noise = on;
	}

	// ---------------------------------------------------------------- what the app did

	/** A register of an address (loop card bus number or CTL). */
	public static synchronized int Get(int address, int reg) {
		return regs.get(address)[reg];
	}

	/** True when the app read a register of the address (loop card bus number or CTL) since Attach. */
	public static synchronized boolean Read(int address) {
		return read.contains(address);
	}

	/** Every write and notify the app sent since Attach, in order: {address, register, values...}. */
	public static synchronized List<int[]> Writes() {
		return new ArrayList<>(writes);
	}

	/** True when the app wrote value as the first value to the register of the address. */
	public static synchronized boolean Written(int address, int reg, int value) {
		for (int[] w : writes)
			if (w[0] == address && w[1] == reg && w.length > 2 && w[2] == value) return true;
		return false;
	}

	// ---------------------------------------------------------------- the USB link

	/** OUT: 64-byte packets, [0]=0x55, piece of [3] bytes at 52. IN: 64 bytes, [3] = piece length, piece at 52. */
	static synchronized int Transfer(boolean isIn, byte[] buf, int len) {
		if (!isIn) {
			if (len == 64 && buf[0] == 0x55) {
				int n = buf[3] & 0xF;
				System.arraycopy(buf, 52, out, outLen, n);
				outLen += n;
				int need = outLen < 2 ? 0 : (out[1] == 0x03 ? 8 : outLen >= 6 ? 2 * (out[5] & 0xFF) + 9 : 0);
				if ((out[1] != 0x03 && out[1] != 0x10 && out[1] != 0x09) || outLen > 500) outLen = 0;   // the longest frame: 200 registers (409 bytes)
				else if (need > 0 && outLen >= need) {
					Frame(need);
					outLen = 0;
				}
			}
			return len;
		}
		int n = Math.min(12, inLen - inPos);
		for (int i = 0; i < 64; i++) buf[i] = (byte) (noise ? 0x55 : 0);
		if (noise) {
			buf[3] = 12;
			return 64;
		}
		buf[0] = 0x55;
		buf[3] = (byte) n;
		if (n > 0) {
			System.arraycopy(in, inPos, buf, 52, n);
			inPos += n;
		} else {
			try {
				UsbBoard.class.wait(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return 64;
	}

	private static void Frame(int n) {
		byte[] crc = new byte[n];
		System.arraycopy(out, 0, crc, 0, n - 2);
		CRC.ModbusCRC16AndAdd(crc, n - 2);
		if (crc[n - 2] != out[n - 2] || crc[n - 1] != out[n - 1]) return;   // a bad frame gets no answer
		int addr = out[0] & 0xFF;
		int reg = (addr == CTL ? out[2] & 0x07 : out[2] & 0xFF) << 8 | out[3] & 0xFF;
		int[] r = regs.get(addr);
		if (out[1] == 0x03) {
			read.add(addr);
			if (r == null || silent.contains(addr)) return;
			int cnt = (out[4] & 0xFF) << 8 | out[5] & 0xFF;
			int size = 2 * cnt + 6;
			if (addr != CTL && size % 10 != 0) size += 10 - size % 10;
			byte[] a = new byte[size];
			a[0] = (byte) addr;
			a[1] = 3;
			a[2] = (byte) (cnt >> 8);
			a[3] = (byte) cnt;
			if (addr == CTL) Clock(r);
			for (int i = 0; i < cnt; i++) {
				int v = reg + i < r.length ? r[reg + i] : 0;
				a[4 + 2 * i] = (byte) (v >> 8);
				a[5 + 2 * i] = (byte) v;
			}
			CRC.ModbusCRC16AndAdd(a, 2 * cnt + 4);
			Reply(a);
			return;
		}
		int cnt = out[5] & 0xFF;
		int[] w = new int[cnt + 2];
		w[0] = addr;
		w[1] = reg;
		for (int i = 0; i < cnt; i++) w[2 + i] = (out[7 + 2 * i] & 0xFF) << 8 | out[8 + 2 * i] & 0xFF;
		writes.add(w);
		if (addr == 0xFF) {   // broadcast to the loop cards: applied, not answered
			for (Map.Entry<Integer, int[]> e : regs.entrySet())
				if (e.getKey() != CTL) Apply(e.getValue(), reg, w);
			return;
		}
		if (r == null || silent.contains(addr)) return;
		if (addr == CTL) {
			if (reg == 0xFC && cnt == 3) {
				Calendar c = Calendar.getInstance();
				c.set(2000 + (w[2] >> 8), (w[2] & 0xFF) - 1, w[3] >> 8, w[3] & 0xFF, w[4] >> 8, w[4] & 0xFF);
				clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
			}
		}
		Apply(r, reg, w);
		byte[] a = new byte[10];
		System.arraycopy(out, 0, a, 0, 6);
		CRC.ModbusCRC16AndAdd(a, 6);
		Reply(a);
	}

	private static void Apply(int[] r, int reg, int[] w) {
		for (int i = 2; i < w.length; i++)   // the mains/battery state is the hardware's, not the app's
			if (reg + i - 2 < r.length && !(w[0] == CTL && held.contains(reg + i - 2))) r[reg + i - 2] = w[i];
	}

	private static void Clock(int[] r) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
		r[0xFC] = (c.get(Calendar.YEAR) - 2000) << 8 | (c.get(Calendar.MONTH) + 1);
		r[0xFD] = c.get(Calendar.DAY_OF_MONTH) << 8 | c.get(Calendar.HOUR_OF_DAY);
		r[0xFE] = c.get(Calendar.MINUTE) << 8 | c.get(Calendar.SECOND);
	}

	private static void Reply(byte[] a) {
		System.arraycopy(a, 0, in, 0, a.length);
		inPos = 0;
		inLen = a.length;
	}
}
