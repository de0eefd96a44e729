/*
 * Drives the device management screen end to end on a stubbed board: a scan of bus 1, two
 * hand-added devices and a rejected duplicate, a batch alarm switch, and complement code on loop
 * card 2. It then returns to the main screen, where monitoring must go on. The list helpers turn
 * the management list, a main-screen bus row and four type registers into strings that the
 * assertions compare whole. HandAdd walks the hand-add screen and its number pad and waits for
 * MCFacade to report the save finished. All steps share one MainActivity and the board stub's
 * state, so order matters: the later totals count the earlier adds.
 */
package com.talderia.lmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.controls.ManageDeviceItem;
import com.talderia.lm.entities.Positions;
import com.talderia.lm.entities.UIPositions;
import com.talderia.mcframe.MCFacade;
import com.talderia.stubs.UsbBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceManageTest {

	/**
	 * Joins the first text of each ManageDeviceItem, collapsing runs of spaces to one and ending
	 * each row with ";", so an empty list gives "" and a row reads like "1 1 10010001 L6310
	 * L6310-40;".
	 */
	static String Rows(ManageDevices2 md) {
		ViewGroup list = (ViewGroup) md.findViewById(R.id.linearlayout1);
		String s = "";
		for (int i = 0; i < list.getChildCount(); i++)
			s += ((ManageDeviceItem) list.getChildAt(i)).getTextViewStrings()[0].replaceAll(" +", " ") + ";";
		return s;
	}

	/** The device count of a bus on the main screen. */
	static String Total(MainActivity main, int bus) {
		// The bus number is used as the child index, because child 0 of the main list is the
		// monitor row ("监视器:") and bus 1 is child 1.
		View row = ((ViewGroup) main.findViewById(R.id.linearlayout1)).getChildAt(bus);
		return Panel.Text(row, R.id.TextViewfault);
	}

	/**
	 * Reads registers 0x200 to 0x203 of bus 1 as hex, one per address 1 to 4; an address with no
	 * node reads 0, as the "0" for 1.3 shows.
	 */
	static String Types() {
		return String.format("%X %X %X %X", UsbBoard.Get(1, 0x200), UsbBoard.Get(1, 0x201), UsbBoard.Get(1, 0x202), UsbBoard.Get(1, 0x203));
	}

	/**
	 * Bus and address must each be one digit that has a matching "button<digit>" id in R.id,
	 * because the id is looked up by reflection; any other value makes getField throw. The screen
	 * is returned unfinished-or-finished so the caller can check its toast and state.
	 */
	static HandAddDeviceActivity HandAdd(ManageDevices2 md, String bus, String address) throws Exception {
		md.findViewById(R.id.buttonhandadd).performClick();
		HandAddDeviceActivity ha = Panel.Opened(md, HandAddDeviceActivity.class);
		for (int id : new int[] { R.id.editTextbusno, R.id.editTextaddress }) {
			ha.findViewById(id).performClick();
			NumbersActivity na = Panel.Opened(ha, NumbersActivity.class);
			// Picks the bus digit for the bus field and the address digit for the address field,
			// e.g. bus "1" resolves R.id.button1.
			na.findViewById(R.id.class.getField("button" + (id == R.id.editTextbusno ? bus : address)).getInt(null)).performClick();
			na.findViewById(R.id.buttonok).performClick();
			// The pad's result must reach the hand-add screen before the next field is opened, or
			// the second pad would be read as the first.
			Panel.Return(na, ha);
		}
		Panel.Touch(ha.findViewById(R.id.buttonok), 5, 5);
		Panel.Until(() -> MCFacade.Instance().GetFinished(), 10);   // the device is saved (SqlPool) before the result is handed back
		return ha;
	}

	@Test
	public void scanHandAddBatchAlarmAndComplementCodeThenMonitoringGoesOn() throws Exception {
		// Two buses, which is why the complement code screen later shows two loop cards.
		MainActivity main = Panel.Start("busAmount", "2");
		Panel.Touch(main.findViewById(R.id.imgmanage), 5, 5);
		ManageDevices2 md = Panel.Opened(main, ManageDevices2.class);
		assertEquals("", Rows(md));
		UsbBoard.Node(1, 4, 10010004, 0x2C00, "TLLL");   // a gap at 1.3: the scan puts 1.4 at UI position 3
		Positions pos = new Positions();   // an imported position of 1.1; 1.4 left a UI position on bus 2
		pos.setMacAddr(10010001);
		pos.setGroupDesc("一楼");
		pos.setDeviceDesc("配电箱");
		pos.Save();
		UIPositions up = new UIPositions();
		up.setMacAddr(10010004);
		up.setBusNo(2);
		up.setUiPosition(1);
		up.Save();
		md.findViewById(R.id.buttonscan).performClick();
		Panel.Run(6);
		// 1.3 has no row because no node answers there, and 1.4's type 0x2C00 shows as L6320 while
		// 1.1 and 1.2 show as L6310.
		String scanned = "1 1 10010001 L6310 L6310-40;1 2 10010002 L6310 L6310-41;1 4 10010004 L6320 L6320-44;";
		assertEquals(scanned, Rows(md));
		// Three devices on bus 1 after the scan: 1.1, 1.2 and 1.4.
		assertEquals("3", Total(main, 1));
		md.findViewById(R.id.buttonstop).performClick();

		HandAddDeviceActivity ha = HandAdd(md, "1", "5");
		assertEquals("保存完成", ShadowToast.getTextOfLatestToast());
		Panel.Return(ha, md);
		Panel.Run(1);
		Panel.Return(HandAdd(md, "1", "6"), md);
		Panel.Run(1);
		// The hand-added rows come after the scanned ones, with MAC addresses 100001005 and
		// 100001006 and the default type L6310.
		assertEquals(scanned + "1 5 100001005 L6310 L6310-40;1 6 100001006 L6310 L6310-40;", Rows(md));
		// 1.1 already exists, so the save is refused with a toast and the screen must stay open
		// for a correction.
		ha = HandAdd(md, "1", "1");
		assertEquals("已存在设备", ShadowToast.getTextOfLatestToast());
		assertFalse(ha.isFinishing());

		((ManageDeviceItem) ((ViewGroup) md.findViewById(R.id.linearlayout1)).getChildAt(0)).getCheckBox().performClick();   // 1.1
		md.findViewById(R.id.buttonsetting).performClick();
		BatchSettingActivity bs = Panel.Opened(md, BatchSettingActivity.class);
		bs.findViewById(R.id.buttonalarmoff).performClick();
		Panel.Run(1);
		// alarm of 1.1 off (0x100) in the type registers (0x200 + address - 1), 1.2 (alarm off) and 1.4 kept, none at 1.3
		assertEquals("2900 2900 0 2C00", Types());
		for (int i = 0; i < 2; i++) {   // pressed twice: the devices not selected keep their state
			bs.findViewById(R.id.buttonalarmon).performClick();
			Panel.Run(1);
			assertEquals("2800 2900 0 2C00", Types());
		}

		md.findViewById(R.id.buttoncomplementcode).performClick();
		ComplementCodeActivity cc = Panel.Opened(md, ComplementCodeActivity.class);
		ViewGroup cards = (ViewGroup) cc.findViewById(R.id.gridView1);
		// One card per bus, matching busAmount 2.
		assertEquals(2, cards.getChildCount());
		TextView on = (TextView) cards.getChildAt(1).findViewById(R.id.buttoncomplementcodeon);
		assertEquals("回路卡2当前状态：关闭", ((TextView) cards.getChildAt(1).findViewById(R.id.TextViewloopcard)).getText() + "" + on.getText());
		on.performClick();
		Panel.Run(1);
		assertEquals("开启", on.getText().toString());
		// Switching card 2 on sets register 0x603 of bus 2 to 1.
		assertEquals(1, UsbBoard.Get(2, 0x603));

		md.findViewById(R.id.textViewexit).performClick();
		Panel.Return(md, main);
		Panel.Run(2);
		// 5 = the three scanned devices plus the two hand-added ones (1.5, 1.6).
		assertEquals("5", Total(main, 1));
		UsbBoard.Alarm(1, 1, 1, true);
		Panel.Run(6);
		// A fresh alarm on 1.1 reaching textalarm shows that monitoring restarted after the
		// management screen closed.
		assertTrue(MainActivity.textalarm, MainActivity.textalarm.contains("10010001"));

		// a visit that changes nothing: the active alarm stays one line and one event
		Panel.Touch(main.findViewById(R.id.imgmanage), 5, 5);
		md = Panel.Opened(main, ManageDevices2.class);
		md.findViewById(R.id.textViewexit).performClick();
		Panel.Return(md, main);
		Panel.Run(6);
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
		// occurrence, e.g. one match gives two pieces and a count of 1.
		assertEquals(MainActivity.textalarm, 1, MainActivity.textalarm.split("10010001", -1).length - 1);
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("mc.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			// Only one alarm event may be stored even though the monitoring restarted after the
			// second visit.
			assertEquals(1, DatabaseUtils.longForQuery(db, "select count(*) from ExceptionEvents where ExceptionType = '报警'", null));
		}
	}
}
