package com.talderia.lmsys;

import static com.talderia.lmsys.SeniorManageTest.Text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.controls.ParmsListItem;
import com.talderia.lm.entities.PhyDevices;
import com.talderia.lm.entities.Positions;
import com.talderia.lm.entities.UIPositions;
import com.talderia.stubs.UsbBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {

	static String Row(Activity a, int i) {
		ViewGroup r = (ViewGroup) ((ViewGroup) a.findViewById(R.id.linearlayout1)).getChildAt(i);
		String s = "";
		for (int id : new int[] { R.id.TextView01, R.id.TextView02, R.id.EditText01, R.id.EditText02, R.id.TextView03 })
			s += ((TextView) r.findViewById(id)).getText() + ",";
		return s;
	}

	static int Resets() {
		int n = 0;
		for (int[] w : UsbBoard.Writes())
			if (w[0] == 1 && w[1] == 0x300 && w[2] == 0x800) n++;   // fault reset of address 2
		return n;
	}

	@Test
	public void detailFromTheBoardTestResetAndParameters() throws Exception {
		MainActivity main = Panel.Start();
		// a scan puts the first node it finds on map cell 1: here the node at address 2 (address 1 empty)
		UsbBoard.Node(1, 1, 0, 0, "");
		UsbBoard.Node(1, 2, 10010002, 0x2800, "TTLL");
		UsbBoard.Value(1, 2, 1, 250);
		UsbBoard.Set(1, 0x101, 0x0105);    // version 1.5
		UsbBoard.Set(1, 0x3820, 70);       // threshold of channel 1
		PhyDevices pd = new PhyDevices();
		pd.BusNo = 1;
		pd.Address = 2;
		pd.MacAddr = 10010002;
		pd.TypeId = 0x2800;
		pd.SaveDevice();
		UIPositions up = new UIPositions();
		up.setUiPosition(1);
		up.setBusNo(1);
		up.setMacAddr(10010002);
		up.SavePostion();
		Panel.Run(1);
		main.ReloadDevices();
		Panel.Run(4);

		Panel.Touch(main.findViewById(R.id.buttonc7), 35, 18);
		DeviceInfoActivity2 di = Panel.Opened(main, DeviceInfoActivity2.class);
		UsbBoard.Alarm(1, 2, 1, true);
		Panel.Run(6);
		assertEquals("L6310-40 1 1 10010002 1.5", Text(di, R.id.editTextCGtype) + " " + Text(di, R.id.editTextbusno) + " "
				+ Text(di, R.id.editTexttype) + " " + Text(di, R.id.editTextaddress) + " " + Text(di, R.id.editTextversion));
		assertEquals("1,温度,25.0℃,70℃,报警,", Row(di, 0));
		assertEquals("报警，测量值异常！", Text(di, R.id.editTextfaultstate));

		Panel.Touch(di.findViewById(R.id.buttontest), 5, 5);
		SendMessageActivity sm = Panel.Opened(di, SendMessageActivity.class);
		sm.findViewById(R.id.buttonexit).performClick();
		Panel.Return(sm, di);
		Panel.Run(1);
		assertEquals(1, Resets());

		Panel.Touch(di.findViewById(R.id.buttonreset), 5, 5);
		LoginActivity login = Panel.Opened(di, LoginActivity.class);
		((TextView) login.findViewById(R.id.editTextpassword)).setText("sys");
		login.findViewById(R.id.buttonlogin).performClick();
		Panel.Return(login, di);
		Panel.Run(1);
		assertEquals(2, Resets());

		Panel.Touch(di.findViewById(R.id.buttonsetting), 5, 5);
		ParmsActivity2 pa = Panel.Opened(di, ParmsActivity2.class);
		Panel.Touch(pa.findViewById(R.id.buttonauto), 5, 5);   // tauto 80, iauto 500
		ParmsListItem ch1 = (ParmsListItem) ((ViewGroup) pa.findViewById(R.id.linearlayout1)).getChildAt(0);
		ch1.SetEditText1("150");
		Panel.Touch(pa.findViewById(R.id.buttonok), 5, 5);
		assertEquals("数据超出范围！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(70, UsbBoard.Get(1, 0x3820));
		ch1.SetEditText1("60");
		((TextView) pa.findViewById(R.id.editTextinstallposition)).setText("一楼配电间");
		Panel.Touch(pa.findViewById(R.id.buttonok), 5, 5);
		assertEquals("设置完成", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("60 80 500 500", UsbBoard.Get(1, 0x3820) + " " + UsbBoard.Get(1, 0x3821) + " " + UsbBoard.Get(1, 0x3822) + " " + UsbBoard.Get(1, 0x3823));
		Cursor c = Positions.p.ResearchPosition(10010002);
		assertTrue(c.moveToNext());
		assertEquals("一楼配电间", c.getString(c.getColumnIndex("DeviceDesc")));
	}
}
