package com.talderia.lmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.controls.ManageDeviceItem;
import com.talderia.stubs.UsbBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceManageTest {

	static String Rows(ManageDevices2 md) {
		ViewGroup list = (ViewGroup) md.findViewById(R.id.linearlayout1);
		String s = "";
		for (int i = 0; i < list.getChildCount(); i++)
			s += ((ManageDeviceItem) list.getChildAt(i)).getTextViewStrings()[0].replaceAll(" +", " ") + ";";
		return s;
	}

	/** The device count of a bus on the main screen. */
	static String Total(MainActivity main, int bus) {
		View row = ((ViewGroup) main.findViewById(R.id.linearlayout1)).getChildAt(bus);
		return Panel.Text(row, R.id.TextViewfault);
	}

	static HandAddDeviceActivity HandAdd(ManageDevices2 md, String bus, String address) throws Exception {
		md.findViewById(R.id.buttonhandadd).performClick();
		HandAddDeviceActivity ha = Panel.Opened(md, HandAddDeviceActivity.class);
		for (int id : new int[] { R.id.editTextbusno, R.id.editTextaddress }) {
			ha.findViewById(id).performClick();
			NumbersActivity na = Panel.Opened(ha, NumbersActivity.class);
			na.findViewById(R.id.class.getField("button" + (id == R.id.editTextbusno ? bus : address)).getInt(null)).performClick();
			na.findViewById(R.id.buttonok).performClick();
			Panel.Return(na, ha);
		}
		Panel.Touch(ha.findViewById(R.id.buttonok), 5, 5);
		return ha;
	}

	@Test
	public void scanHandAddBatchAlarmAndComplementCodeThenMonitoringGoesOn() throws Exception {
		MainActivity main = Panel.Start("busAmount", "2");
		Panel.Touch(main.findViewById(R.id.imgmanage), 5, 5);
		ManageDevices2 md = Panel.Opened(main, ManageDevices2.class);
		assertEquals("", Rows(md));
		md.findViewById(R.id.buttonscan).performClick();
		Panel.Run(6);
		String scanned = "1 1 10010001 L6310 L6310-40;1 2 10010002 L6310 L6310-41;";
		assertEquals(scanned, Rows(md));
		assertEquals("2", Total(main, 1));
		md.findViewById(R.id.buttonstop).performClick();

		HandAddDeviceActivity ha = HandAdd(md, "1", "5");
		assertEquals("保存完成", ShadowToast.getTextOfLatestToast());
		Panel.Return(ha, md);
		Panel.Run(1);
		assertEquals(scanned + "1 5 0 L6310 L6310-40;", Rows(md));
		ha = HandAdd(md, "1", "1");
		assertEquals("已存在设备", ShadowToast.getTextOfLatestToast());
		assertFalse(ha.isFinishing());

		((ManageDeviceItem) ((ViewGroup) md.findViewById(R.id.linearlayout1)).getChildAt(0)).getCheckBox().performClick();
		md.findViewById(R.id.buttonsetting).performClick();
		BatchSettingActivity bs = Panel.Opened(md, BatchSettingActivity.class);
		bs.findViewById(R.id.buttonalarmoff).performClick();
		Panel.Run(1);
		assertEquals(0x2900, UsbBoard.Get(1, 0x200));   // alarm of 1.1 off (0x100), 1.2 kept
		assertEquals(0x2900, UsbBoard.Get(1, 0x201));
		bs.findViewById(R.id.buttonalarmon).performClick();
		Panel.Run(1);
		assertEquals(0x2800, UsbBoard.Get(1, 0x200));

		md.findViewById(R.id.buttoncomplementcode).performClick();
		ComplementCodeActivity cc = Panel.Opened(md, ComplementCodeActivity.class);
		ViewGroup cards = (ViewGroup) cc.findViewById(R.id.gridView1);
		assertEquals(2, cards.getChildCount());
		TextView on = (TextView) cards.getChildAt(1).findViewById(R.id.buttoncomplementcodeon);
		assertEquals("回路卡2当前状态：关闭", ((TextView) cards.getChildAt(1).findViewById(R.id.TextViewloopcard)).getText() + "" + on.getText());
		on.performClick();
		Panel.Run(1);
		assertEquals("开启", on.getText().toString());
		assertEquals(1, UsbBoard.Get(2, 0x603));

		md.findViewById(R.id.textViewexit).performClick();
		Panel.Return(md, main);
		Panel.Run(2);
		assertEquals("3", Total(main, 1));
		UsbBoard.Alarm(1, 1, 1, true);
		Panel.Run(6);
		assertTrue(MainActivity.textalarm, MainActivity.textalarm.contains("10010001"));
	}
}
