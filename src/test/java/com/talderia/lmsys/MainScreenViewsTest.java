/*
 * Checks how the main screen switches views and silences the buzzer, on two buses with three
 * registered nodes: 1.1 in group 1, 1.2 shielded and 2.1 with a fault. The helpers read the text
 * of the list rows, render the MainView device map to a bitmap to sample cell colours, and find
 * the highlighted entry of the info text. The test moves between the bus and group lists, the
 * state and position maps, map pages, the alarm, fault and shield lists and the bus 2 map. It ends
 * with the sound-off press and the controller writes it causes.
 */
package com.talderia.lmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.controls.MainView;
import com.talderia.lm.entities.PhyDevices;
import com.talderia.lm.entities.Positions;
import com.talderia.stubs.UsbBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenViewsTest {
	/**
	 * The test expects this colour for cells that show no alarm or fault: the shielded 1.2, the
	 * empty second cell of bus 2, and the first cell after paging down.
	 */
	static final int GREY = Color.argb(255, 235, 235, 235);

	/** A press of a button that acts on ACTION_UP after more than 50 ms. */
	static void Touch(View v) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(100);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/**
	 * Joins the bus or group label of every row, each ended by "|", e.g. "监视器:|总线 1:|总线 2:|".
	 */
	static String Rows(MainActivity main) {
		ViewGroup list = (ViewGroup) main.findViewById(R.id.linearlayout1);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			s.append(((TextView) list.getChildAt(i).findViewById(R.id.TextViewbusno)).getText()).append("|");
		return s.toString();
	}

	static String Alarms(MainActivity main, int row) {
		View r = ((ViewGroup) main.findViewById(R.id.linearlayout1)).getChildAt(row);
		return ((TextView) r.findViewById(R.id.TextViewalarm)).getText().toString();
	}

	/** Colour of the device cell (column, row) as MainView shows it. */
	static int Cell(MainActivity main, int col, int row) {
		// Cells are 72 px wide and 39 px high, and each is sampled at (35, 20) inside the cell, so
		// Cell(main, 1, 0) reads pixel (107, 20).
		Bitmap b = Bitmap.createBitmap(720, 800, Bitmap.Config.ARGB_8888);
		main.findViewById(R.id.buttonc7).draw(new Canvas(b));
		return b.getPixel(72 * col + 35, 39 * row + 20);
	}

	/**
	 * Gives the start offset of the first background-highlighted span, that is the selected entry;
	 * with no such span the array access throws.
	 */
	static int Marked(TextView info) {
		Spanned s = (Spanned) info.getText();
		return s.getSpanStart(s.getSpans(0, s.length(), BackgroundColorSpan.class)[0]);
	}

	@Test
	public void viewSwitchesAndSoundOff() throws Exception {
		MainActivity main = Panel.Start("busAmount", "2");
		Panel.Register(main, 1, 1, 10010001, 0x2800);
		Panel.Register(main, 1, 2, 10010002, 0x2900);
		Panel.Register(main, 2, 1, 10020001, 0x2A00);
		Positions p = new Positions();
		p.setMacAddr(10010001);
		p.setGroupNo(1);
		p.SavePosition();
		PhyDevices pd = new PhyDevices();
		pd.MacAddr = 10010002;
		pd.setShield(1);
		pd.UpdateShield();
		Panel.Run(1);
		// Reloads so that the saved group and shield take effect in the views.
		main.ReloadDevices();
		UsbBoard.Alarm(1, 1, 1, true);
		UsbBoard.Alarm(1, 1, 2, true);
		UsbBoard.Fault(2, 1, 1, 1);
		Panel.Run(10);
		assertEquals("监视器:|总线 1:|总线 2:|", Rows(main));
		// 1.1 is red for its alarm, while 1.2 stays grey although its alarm is set, because it is
		// shielded.
		assertEquals(Color.RED, Cell(main, 0, 0));
		assertEquals(GREY, Cell(main, 1, 0));

		main.findViewById(R.id.imgshowgroup).performClick();
		Panel.Run(2);
		assertEquals("监视器:|未分组|组1|", Rows(main));
		// Row 2 is 组1, which holds 1.1 and its one alarm.
		assertEquals("1", Alarms(main, 2));
		assertEquals(Color.RED, Cell(main, 0, 0));
		Panel.Touch(main.findViewById(R.id.buttonc7), 71, 18);   // between two cells: no device
		main.findViewById(R.id.imgshowposition).performClick();
		assertFalse(((MainView) main.findViewById(R.id.buttonc7)).useState);
		main.findViewById(R.id.imgshowstate).performClick();
		// The position and state images switch MainView's useState off and back on.
		assertTrue(((MainView) main.findViewById(R.id.buttonc7)).useState);
		main.findViewById(R.id.imgshowbus).performClick();
		Panel.Run(2);
		assertEquals("监视器:|总线 1:|总线 2:|", Rows(main));
		main.findViewById(R.id.imgdown).performClick();
		Panel.Run(1);
		// The page down shows cells past 1.1; the page up brings its red cell back.
		assertEquals(GREY, Cell(main, 0, 0));
		main.findViewById(R.id.imgup).performClick();
		Panel.Run(1);
		assertEquals(Color.RED, Cell(main, 0, 0));

		TextView info = (TextView) main.findViewById(R.id.textviewErrorInfo);
		TextView title = (TextView) main.findViewById(R.id.textviewErrorTitle);
		// The first alarm entry starts highlighted at offset 0.
		assertEquals(0, Marked(info));
		main.findViewById(R.id.imgnextone).performClick();
		Panel.Run(0.5);
		// The next press moves the highlight to just after the first entry's text, the start of
		// the second alarm.
		assertEquals(MainActivity.alarms.get(0).length(), Marked(info));
		main.findViewById(R.id.imglastone).performClick();
		Panel.Run(0.5);
		assertEquals(0, Marked(info));
		main.findViewById(R.id.imgshowfault).performClick();
		Panel.Run(6);
		assertTrue(title.getText().toString().contains("故障内容"));
		assertTrue(info.getText().toString(), info.getText().toString().contains("10020001  通道1,温度,接线断路"));
		main.findViewById(R.id.imgshowshield).performClick();
		Panel.Run(6);
		assertTrue(title.getText().toString().contains("屏蔽内容"));
		assertTrue(info.getText().toString(), info.getText().toString().contains("10010002  屏蔽"));

		((ViewGroup) main.findViewById(R.id.linearlayout1)).getChildAt(2).performClick();
		Panel.Run(2);
		// Clicking row 2 selects bus 2 for the map, where 2.1 shows yellow for its fault.
		assertEquals(2, MainActivity.basebusNo);
		assertEquals(Color.YELLOW, Cell(main, 0, 0));
		assertEquals(GREY, Cell(main, 1, 0));

		// Baseline so that only the writes made by the sound-off press are checked.
		int n = UsbBoard.Writes().size();
		Touch(main.findViewById(R.id.imgsoundoff));
		Panel.Run(1);
		String w = "";
		for (int[] x : UsbBoard.Writes().subList(n, UsbBoard.Writes().size())) w += java.util.Arrays.toString(x);
		assertTrue(w, w.contains("[254, 33, 1]") && w.contains("[254, 32, 16]"));   // buzzer off, sound-off LED on
	}
}
