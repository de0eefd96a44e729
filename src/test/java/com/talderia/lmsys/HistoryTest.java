/*
 * Checks the path of board events from detection to the operator: the printer output written to a
 * temporary port file, the real-time fault screen, the filtered and paged history list, and the
 * daily cleanup of old events. Events come both from the board stub and from ExceptionEvents rows
 * saved directly with chosen times. Every step uses the same MainActivity and database, so the
 * record totals carry over. For example, the 28 records counted at first drop to 27 once the
 * cleanup runs.
 */
package com.talderia.lmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.example.lmsys.R;
import com.talderia.lm.entities.ExceptionEvents;
import com.talderia.lm.entities.Positions;
import com.talderia.mcframe.MCFacade;
import com.talderia.stubs.UsbBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

/** Events of the monitored board: printed, shown as real-time faults, listed in the history, cleaned up daily. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * The 100 ms real sleep and the matching event times make this a held press like
	 * MainScreenViewsTest.Touch, for buttons that act on ACTION_UP only after a hold.
	 */
	private static void Touch(View v) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Thread.sleep(100);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
		Panel.Run(0.5);
	}

	/** Picks a time in the dialog the start or end field opens. */
	private static void Pick(View field, Calendar c) throws Exception {
		field.performClick();
		// The picker dialog is taken as the latest AlertDialog shown. Calendar months are 0-based,
		// as DatePicker.updateDate expects, so they are passed unchanged.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((DatePicker) d.findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		TimePicker t = d.findViewById(R.id.time_picker);
		t.setHour(c.get(Calendar.HOUR_OF_DAY));
		t.setMinute(c.get(Calendar.MINUTE));
		// The positive button commits the picked time into the field.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Panel.Run(0.2);
	}

	/**
	 * Returns a time the given number of months back at 10:minute; seconds stay those of now. A
	 * negative count goes forward, e.g. Ago(-1, 0) is next month at 10:00, and Ago(1, 24) is one
	 * month back at 10:24.
	 */
	private static Calendar Ago(int months, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -months);
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, minute);
		return c;
	}

	/**
	 * Each saved fault on 1.1 carries its minute both in the content and as the measured value, so
	 * Ago(1, 24) gives "通道:24接线断路" with value 24, shown as "24.0".
	 */
	private static void Event(Calendar c) {
		ExceptionEvents ee = new ExceptionEvents();
		ee.setBusNo(1);
		ee.setAddress(1);
		ee.setTypeID(0x2800);
		ee.setExceptionType("故障");
		ee.setExceptionContent("通道:" + c.get(Calendar.MINUTE) + "接线断路");
		ee.setMeasValue(c.get(Calendar.MINUTE));
		ee.setHappenTime(c.getTime());
		ee.SaveException();
	}

	/** Total, rows shown and the first row's content. */
	private static String Shown(RecordListActivity h) {
		ViewGroup list = h.findViewById(R.id.linearlayout1);
		// Gives "total/rows on this page", e.g. "25/10", and when any row is shown appends the
		// first row's fault text.
		String s = Panel.Text(list.getRootView(), R.id.textViewtotalrecords) + "/" + list.getChildCount();
		return list.getChildCount() == 0 ? s : s + " " + Panel.Text(list.getChildAt(0), R.id.TextViewfaultdesc);
	}

	@Test
	public void faultsArePrintedShownListedAndCleanedUp() throws Exception {
		File port = File.createTempFile("printer", ".txt");
		// Printing is on and goes to the temporary file, so the printed text can be read back.
		MainActivity main = Panel.Start("printer", "Y", "printer@port", port.getPath());
		Panel.Register(main, 1, 1, 10010001, 0x2800);
		UsbBoard.Fault(1, 1, 2, 1);
		UsbBoard.Value(1, 1, 1, 312);
		UsbBoard.Alarm(1, 1, 1, true);
		Panel.Run(8);
		// The printer output is GBK encoded.
		String printed = new String(Files.readAllBytes(port.toPath()), "GBK");
		// Two records are printed, one per event, each as content, bus and address, and date and
		// time, separated by lines holding one space.
		assertTrue(printed, printed.matches("( \n通道:\\d(接线断路|测量值报警)\n \n1 号总线, 10010001号地址， 设备\n \n[-\\d]{10} [:\\d]{8}\n){2}"));
		assertTrue(printed.contains("通道:2接线断路") && printed.contains("通道:1测量值报警"));

		Touch(main.findViewById(R.id.imgnow));
		FaultNowActivity2 now = Panel.Opened(main, FaultNowActivity2.class);
		View nv = now.getWindow().getDecorView();
		Panel.Run(6);
		String shown = Panel.Text(nv, R.id.textviewErrorInfo);
		// The raw reading 312 is shown as 31.2℃, one tenth of the value.
		assertTrue(shown, shown.matches("01    001    10010001  通道1,温度,报警31.2℃.*\n"));
		UsbBoard.Value(1, 1, 1, 320);   // the reading moves on: still one line, with the new reading
		assertTrue(Panel.Until(() -> Panel.Text(nv, R.id.textviewErrorInfo).matches("01    001    10010001  通道1,温度,报警32.0℃.*\n"), 15));
		// Switches the real-time list from the alarm to the fault on channel 2.
		now.findViewById(R.id.buttonotherfault).performClick();
		Panel.Run(6);
		shown = Panel.Text(nv, R.id.textviewErrorInfo);
		assertTrue(shown, shown.matches("01    001    10010001  通道2,温度,接线断路.*\n"));

		// Printing is switched off before the direct saves, and the unchanged file checked below
		// shows that they were not printed.
		MCFacade.Instance().SetSysCfgAttr("printer", "N");
		Positions p = new Positions();
		p.setMacAddr(10010001);
		p.setGroupDesc("一楼");
		p.setDeviceDesc("配电箱");
		// This position gives the install position "一楼配电箱" in the history columns.
		p.SavePosition();
		// One event five months back, later removed by the cleanup, and 25 one month back at 10:00
		// to 10:24.
		Event(Ago(5, 0));
		for (int i = 0; i < 25; i++)
			Event(Ago(1, i));
		Panel.Run(2);
		assertEquals(printed, new String(Files.readAllBytes(port.toPath()), "GBK"));

		Thread.sleep(1000);
		Touch(main.findViewById(R.id.imghistiry));
		RecordListActivity h = Panel.Opened(main, RecordListActivity.class);
		// 28 = 25 + 1 saved directly + the 2 board events, with 10 rows on the first page.
		assertEquals("28/10", Shown(h).substring(0, 5));
		Pick(h.findViewById(R.id.editTextstarttime), Ago(1, 0));
		Pick(h.findViewById(R.id.editTextendtime), Ago(1, 59));
		h.findViewById(R.id.buttonselect).performClick();
		// The 10:00 to 10:59 filter keeps the 25 events; the first row is minute 24, so the newest
		// are listed first.
		assertEquals("25/10 通道:24接线断路", Shown(h));
		View row = ((ViewGroup) h.findViewById(R.id.linearlayout1)).getChildAt(0);
		String cols = "";
		for (int id : new int[] { R.id.TextViewzongxian, R.id.TextViewaddress, R.id.TextViewfunction, R.id.TextViewinstallposition,
				R.id.TextViewtype, R.id.TextViewfaultdesc, R.id.TextViewfaultdata, R.id.TextViewhappenedtime })
			cols += Panel.Text(row, id) + "|";
		assertEquals("1|1|" + MCFacade.Instance().GetSysCfgAttr("m40", "desc") + "|一楼配电箱|故障|通道:24接线断路|24.0|"
				+ String.format("%tF 10:24|", Ago(1, 24)), cols);
		Touch(h.findViewById(R.id.buttonnext));
		assertEquals("25/10 通道:14接线断路", Shown(h));
		Touch(h.findViewById(R.id.buttonlast));
		// The last page holds the remaining 5 of 25 (10 + 10 + 5), starting at minute 4.
		assertEquals("25/5 通道:4接线断路", Shown(h));
		Touch(h.findViewById(R.id.buttonbefore));
		assertEquals("25/10 通道:14接线断路", Shown(h));
		Touch(h.findViewById(R.id.buttonfirst));
		assertEquals("25/10 通道:24接线断路", Shown(h));
		((TextView) h.findViewById(R.id.editTextpagenow)).setText("3");
		Touch(h.findViewById(R.id.buttonjump));
		assertEquals("25/5 通道:4接线断路", Shown(h));
		Pick(h.findViewById(R.id.editTextstarttime), Ago(1, 20));
		Pick(h.findViewById(R.id.editTextendtime), Ago(1, 10));
		h.findViewById(R.id.buttonselect).performClick();
		// A start after the end matches nothing and shows no rows.
		assertEquals("0/0", Shown(h));

		// a day change of the panel clock deletes only the events older than three months
		Date d = MainActivity.date;
		// The Date getters return the same offset values the constructor takes, so this keeps the
		// day and moves the clock one second before midnight.
		MainActivity.date = new Date(d.getYear(), d.getMonth(), d.getDate(), 23, 59, 59);
		Panel.Run(3);
		Pick(h.findViewById(R.id.editTextstarttime), Ago(6, 0));
		Pick(h.findViewById(R.id.editTextendtime), Ago(-1, 0));
		h.findViewById(R.id.buttonselect).performClick();
		// 27 = 28 minus the five-month-old event; the one-month-old ones stay.
		assertEquals("27/10", Shown(h).substring(0, 5));
	}
}
