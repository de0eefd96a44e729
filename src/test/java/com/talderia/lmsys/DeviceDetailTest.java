/*
 * Robolectric end-to-end test of the device detail screen, with UsbBoard providing the board side.
 * It configures model 83 and puts one node at address 2 of bus 1, with matching PhyDevices,
 * UIPositions and Positions rows, then opens the detail screen from the main map. It checks the
 * displayed data, that the test button resets without a login while the reset button needs one,
 * and that parameter saving rejects an out-of-range value but writes accepted ones to the board
 * and to the Positions table. Finally it checks that the screen's threads end when it is
 * destroyed.
 */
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
import com.talderia.mcframe.MCFacade;
import com.talderia.stubs.UsbBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {

	/**
	 * Joins the five cell texts of row i, each followed by a comma, such as "1,温度,25.0℃,70℃,报警,".
	 */
	static String Row(Activity a, int i) {
		ViewGroup r = (ViewGroup) ((ViewGroup) a.findViewById(R.id.linearlayout1)).getChildAt(i);
		String s = "";
		for (int id : new int[] { R.id.TextView01, R.id.TextView02, R.id.EditText01, R.id.EditText02, R.id.TextView03 })
			s += ((TextView) r.findViewById(id)).getText() + ",";
		return s;
	}

	/**
	 * Counts the board writes matching the fault reset. The checks compare this total
	 * cumulatively: 1 after the test button and 2 after the reset button.
	 */
	static int Resets() {
		int n = 0;
		for (int[] w : UsbBoard.Writes())
			if (w[0] == 1 && w[1] == 0x300 && w[2] == 0x800) n++;   // fault reset of address 2
		return n;
	}

	@Test
	public void detailFromTheBoardTestResetAndParameters() throws Exception {
		MainActivity main = Panel.Start();
		// model 83 configured: from firmware 1.28 on its thresholds are in 0.1 ℃ (version = major << 8 | minor)
		File cfg = new File(main.getFilesDir(), "FDMSys.xml");
		// Inserts the m83 entry right before the existing <m51 element, so the config file must
		// contain one; the file is then loaded again.
		Files.write(cfg.toPath(), new String(Files.readAllBytes(cfg.toPath()), "UTF-8").replace("<m51 ", "<m83 desc=\"L6310-83\" value=\"L6310\"/><m51 ").getBytes("UTF-8"));
		MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
		// a scan puts the first node it finds on map cell 1: here the node at address 2 (address 1 empty)
		UsbBoard.Node(1, 1, 0, 0, "");
		// Type 0x5300 has high byte 0x53 = 83, which selects the m83 entry added above.
		UsbBoard.Node(1, 2, 10010002, 0x5300, "TTLL");
		UsbBoard.Value(1, 2, 1, 250);
		UsbBoard.Set(1, 0x101, 0x0105);    // version 1.5: older than 1.28
		UsbBoard.Set(1, 0x3820, 70);       // threshold of channel 1
		PhyDevices pd = new PhyDevices();
		pd.BusNo = 1;
		pd.Address = 2;
		pd.MacAddr = 10010002;
		pd.TypeId = 0x5300;
		pd.SaveDevice();
		UIPositions up = new UIPositions();
		up.setUiPosition(1);
		up.setBusNo(1);
		up.setMacAddr(10010002);
		up.SavePosition();
		Positions pos = new Positions();
		pos.setMacAddr(10010002);
		pos.setGroupDesc("一楼");
		pos.setDeviceDesc("配电箱");
		pos.SavePosition();
		Panel.Run(1);
		main.ReloadDevices();
		Panel.Run(4);

		Panel.Touch(main.findViewById(R.id.buttonc7), 35, 18);
		DeviceInfoActivity2 di = Panel.Opened(main, DeviceInfoActivity2.class);
		UsbBoard.Alarm(1, 2, 1, true);
		Panel.Run(6);
		// The five fields are read in this order and joined with single spaces.
		assertEquals("L6310-83 1 1 10010002 1.5", Text(di, R.id.editTextCGtype) + " " + Text(di, R.id.editTextbusno) + " "
				+ Text(di, R.id.editTexttype) + " " + Text(di, R.id.editTextaddress) + " " + Text(di, R.id.editTextversion));
		assertEquals("1,温度,25.0℃,70℃,报警,", Row(di, 0));
		assertEquals("报警，测量值异常！", Text(di, R.id.editTextfaultstate));

		Panel.Touch(di.findViewById(R.id.buttontest), 5, 5);
		SendMessageActivity sm = Panel.Opened(di, SendMessageActivity.class);
		sm.findViewById(R.id.buttonexit).performClick();
		Panel.Return(sm, di);
		Panel.Run(1);
		// The test button resets without a password; SendMessageActivity is only opened and
		// dismissed.
		assertEquals(1, Resets());

		Panel.Touch(di.findViewById(R.id.buttonreset), 5, 5);
		LoginActivity login = Panel.Opened(di, LoginActivity.class);
		((TextView) login.findViewById(R.id.editTextpassword)).setText("sys");
		login.findViewById(R.id.buttonlogin).performClick();
		Panel.Return(login, di);
		Panel.Run(1);
		// The reset button goes through LoginActivity first, and the password "sys" lets the
		// second reset through.
		assertEquals(2, Resets());

		Panel.Touch(di.findViewById(R.id.buttonsetting), 5, 5);
		ParmsActivity2 pa = Panel.Opened(di, ParmsActivity2.class);
		assertEquals("配电箱", Text(pa, R.id.editTextinstallposition));   // without its group: saving adds that
		Panel.Touch(pa.findViewById(R.id.buttonauto), 5, 5);   // tauto 80, iauto 500
		ParmsListItem ch1 = (ParmsListItem) ((ViewGroup) pa.findViewById(R.id.linearlayout1)).getChildAt(0);
		ch1.SetEditText1("150");
		Panel.Touch(pa.findViewById(R.id.buttonok), 5, 5);
		// The value 150 is refused and nothing is written, so the board keeps 70.
		assertEquals("数据超出范围！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(70, UsbBoard.Get(1, 0x3820));
		ch1.SetEditText1("60");
		((TextView) pa.findViewById(R.id.editTextinstallposition)).setText("配电间");
		Panel.Touch(pa.findViewById(R.id.buttonok), 5, 5);
		assertEquals("设置完成", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// After saving, 0x3820 holds the edited 60, and 0x3821..0x3823 hold the values the auto
		// button filled in.
		assertEquals("60 80 500 500", UsbBoard.Get(1, 0x3820) + " " + UsbBoard.Get(1, 0x3821) + " " + UsbBoard.Get(1, 0x3822) + " " + UsbBoard.Get(1, 0x3823));
		Cursor c = Positions.p.ResearchPosition(10010002);
		assertTrue(c.moveToNext());
		assertEquals("配电间", c.getString(c.getColumnIndex("DeviceDesc")));

		// a screen ended other than by its exit button (e.g. recreated): its read and render threads end
		di.findViewById(R.id.textViewexit).performClick();
		// A second instance built from the same intent is set up and then destroyed, so the
		// threads it starts must also stop.
		Robolectric.buildActivity(DeviceInfoActivity2.class, di.getIntent()).setup().destroy();
		// Passes once no live thread's class name starts with DeviceInfoActivity2's name, which
		// covers its inner and anonymous thread classes; 10 is the limit passed to Panel.Until.
		assertTrue(Panel.Until(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(DeviceInfoActivity2.class.getName())), 10));
	}
}
