package com.talderia.lmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.CTL;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.persistence.Entity;
import com.talderia.stubs.UsbBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The panel watches the board's nodes, the controller and the loop card (one start for all). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class MonitoringTest {

	/** Bus list row: total / alarms / faults (BusAndFault writes the total into TextViewfault, faults into TextViewtotal). */
	private static String Row(MainActivity main, int row) {
		View r = ((ViewGroup) main.findViewById(R.id.linearlayout1)).getChildAt(row);
		return Panel.Text(r, R.id.TextViewfault) + "/" + Panel.Text(r, R.id.TextViewalarm) + "/" + Panel.Text(r, R.id.TextViewtotal);
	}

	/** Colour of the device map cell of the node at uiPosition 1..10 (first row). */
	private static int Cell(MainActivity main, int position) {
		// Columns are 72 px wide, sampled at x 65 inside the column. Position 2 is x 137.
		View map = main.findViewById(R.id.buttonc7);
		Bitmap b = Bitmap.createBitmap(720, 194, Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(b));
		return b.getPixel(72 * (position - 1) + 65, 20);
	}

	private static String Events(MainActivity main) {
		StringBuilder s = new StringBuilder();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("mc.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("select BusNo, Address, ExceptionType, ExceptionContent from ExceptionEvents", null)) {
			while (c.moveToNext())
				s.append(c.getInt(0)).append('.').append(c.getInt(1)).append(' ').append(c.getString(2)).append(' ').append(c.getString(3)).append('\n');
		}
		return s.toString();
	}

	@Test
	public void nodeAlarmAndFaultsControllerAndLoopCardFaultsShowAndAreSaved() throws Exception {
		// The test interval is set to 3000 before start.
		MainActivity main = Panel.Start("faultTestInvl", "3000");
		Panel.Register(main, 1, 1, 10010001, 0x2800);
		Panel.Register(main, 1, 2, 10010002, 0x2900);
		for (int a = 3; a <= 4; a++) {   // two nodes that stay sound until their loop card falls silent
			UsbBoard.Node(1, a, 10010000 + a, 0x2800, "TT");
			Panel.Register(main, 1, a, 10010000 + a, 0x2800);
		}
		Panel.Run(6);
		TextView list = main.findViewById(R.id.textviewErrorInfo);
		assertNull(ShadowDialog.getLatestDialog());
		// Bus 1: 4 devices, no alarm, no fault.
		assertEquals("4/0/0", Row(main, 1));
		assertEquals("", MainActivity.textfault);
		assertEquals(Color.GREEN, Cell(main, 1));

		CTL ctl = MCFacade.Instance().GetCTL();
		for (int i = 0; i < 3; i++) {   // a short on the communication line now and then, seen once each: no fault
			int n = ctl.busFaultCnt;
			UsbBoard.Set(UsbBoard.CTL, 0x10, 1);
			// Waits up to 5 s until the controller has counted the short, then clears it.
			Panel.Until(() -> ctl.busFaultCnt != n, 5);
			UsbBoard.Set(UsbBoard.CTL, 0x10, 0);
			Panel.Run(3);
		}
		assertFalse(Events(main), Events(main).contains("通信线短路故障"));

		UsbBoard.Alarm(1, 1, 1, true);
		Panel.Run(8);
		assertEquals("4/1/0", Row(main, 1));
		assertTrue(list.getText().toString(), list.getText().toString().contains("001    10010001  通道1,温度,报警25.0℃"));
		assertEquals(Color.RED, Cell(main, 1));

		UsbBoard.Value(1, 1, 1, 262);   // the reading moves on: the alarm stays one line
		UsbBoard.Fault(1, 2, 1, 1);
		UsbBoard.Fault(1, 1, 2, 2);   // a node in alarm: its fault is listed, the node counts as alarmed only
		Panel.Run(8);
		main.findViewById(R.id.imgshowfault).performClick();
		Panel.Run(5);
		assertEquals("4/1/1", Row(main, 1));
		assertTrue(list.getText().toString(), list.getText().toString().contains("002    10010002  通道1,漏电,接线断路"));
		assertTrue(list.getText().toString(), list.getText().toString().contains("001    10010001  通道2,温度,接线短路"));
		// 1.2 has a fault and no alarm, so it shows yellow.
		assertEquals(Color.YELLOW, Cell(main, 2));
		// With limit -1, split counts every occurrence. The changed reading must not add a second
		// alarm line.
		assertEquals(MainActivity.textalarm, 1, MainActivity.textalarm.split("通道1,温度,报警", -1).length - 1);

		UsbBoard.Disconnect(1, 1, true);
		UsbBoard.Mains(false);
		UsbBoard.Battery(false);
		Panel.Run(10);
		assertEquals("4/1/2", Row(main, 1));
		// Row 0 is the controller: no total or alarms, 2 faults (mains and battery).
		assertEquals("-/-/2", Row(main, 0));
		assertTrue(MainActivity.textfault, Panel.Until(() -> MainActivity.textfault.contains("001    10010001  断路故障")   // the list is redone every 5 s
				&& MainActivity.textfault.contains("主电故障") && MainActivity.textfault.contains("备电故障"), 15));

		UsbBoard.Answer(1, false);   // offline after some silent cycles (1.5 s timeouts): 11 to 20 s seen
		assertTrue(MainActivity.textfault, Panel.Until(() -> MainActivity.textfault.contains("01    000    00000000  回路卡断路故障"), 30));
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

		UsbBoard.Set(UsbBoard.CTL, 0x10, 1);   // CAN_STA: the communication line is shorted
		Panel.Run(8);
		assertTrue(MainActivity.textfault, Panel.Until(() -> MainActivity.textfault.contains("通信线短路故障"), 15));
		// The line short is the controller's third fault.
		assertEquals("-/-/3", Row(main, 0));

		String ev = Events(main);
		assertTrue(ev, ev.contains("1.1 报警 通道:1测量值报警"));
		assertTrue(ev, ev.contains("1.2 故障 通道:1接线断路"));
		assertTrue(ev, ev.contains("1.1 故障 断路故障"));
		// Controller faults are saved under 31.254.
		assertTrue(ev, ev.contains("31.254 故障 主电故障"));
		assertTrue(ev, ev.contains("31.254 故障 备电故障"));
		assertTrue(ev, ev.contains("31.254 故障 通信线短路故障"));
		assertTrue(ev, ev.contains("1.3 故障 断路故障") && ev.contains("1.4 故障 断路故障"));   // each node's own event

		// The first entity blocks in Save for 3 s. The latch makes sure that write has started
		// before the second Append is timed.
		java.util.concurrent.CountDownLatch saving = new java.util.concurrent.CountDownLatch(1);
		MContext.Instance().GetSqlPool().Append(new Entity() {
			@Override
			public void Save() {   // a slow write to the database
				saving.countDown();
				try { Thread.sleep(3000); } catch (InterruptedException e) { }
			}
		});
		saving.await();
		long t = System.currentTimeMillis();
		MContext.Instance().GetSqlPool().Append(new Entity() { @Override public void Save() { } });
		// Append must return within 1 s while an earlier Save is still running.
		assertTrue("Append waited for the write", System.currentTimeMillis() - t < 1000);
	}
}
