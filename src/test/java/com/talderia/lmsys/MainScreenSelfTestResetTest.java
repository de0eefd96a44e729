/*
 * Checks the self-test and the fault reset on the main screen. The self-test light shows red,
 * green and blue, then hides; a self-test record is printed and the controller gets register 0x30
 * = 1. Monitoring stays suspended while SendMessageActivity is open and resumes once it is closed.
 * An alarm that has cleared on the board stays listed until a reset. The reset needs the "sys"
 * password: a wrong one writes nothing to the board, and the right one sends the reset and empties
 * every list. The controller's reset key opens the same login.
 */
package com.talderia.lmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.mcframe.MCFacade;
import com.talderia.stubs.UsbBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenSelfTestResetTest {

	@Test
	public void selfTestThenFaultReset() throws Exception {
		File printer = File.createTempFile("printer", ".txt");
		MainActivity main = Panel.Start("printer", "Y", "printer@port", printer.getPath());
		Panel.Register(main, 1, 1, 10010001, 0x2800);

		int n = UsbBoard.Writes().size();
		MainScreenViewsTest.Touch(main.findViewById(R.id.imgselftest));
		View light = main.findViewById(R.id.textviewselftest);
		List<Integer> colours = new ArrayList<>();
		// 45 steps of 0.1 s; only colour changes are kept, so the list ends as the order of
		// distinct colours.
		for (int i = 0; i < 45; i++) {
			Panel.Run(0.1);
			if (light.getVisibility() == View.VISIBLE) {
				int c = ((ColorDrawable) light.getBackground()).getColor();
				if (colours.isEmpty() || colours.get(colours.size() - 1) != c) colours.add(c);
			}
		}
		assertEquals(Arrays.asList(Color.RED, Color.GREEN, Color.BLUE), colours);
		assertEquals(View.INVISIBLE, light.getVisibility());
		String printed = new String(Files.readAllBytes(printer.toPath()), Charset.forName("GBK"));
		String guid = MCFacade.Instance().GetSysCfgAttr("guid", "value").substring(0, 8);
		// "(?s)" lets "." span lines; the record shows the host ID, a date and time, and "自检完成".
		assertTrue(printed, printed.matches("(?s) \n设备ID:" + guid + "\n \n\\d{4}-\\d\\d-\\d\\d [0-9:]{8}\n \n自检完成 \n"));
		assertTrue(UsbBoard.Written(UsbBoard.CTL, 0x30, 1));
		SendMessageActivity msg = Panel.Opened(main, SendMessageActivity.class);
		assertEquals("主机正在进行自检......", ((TextView) msg.findViewById(R.id.textview)).getText().toString());
		UsbBoard.Alarm(1, 1, 1, true);
		UsbBoard.Fault(1, 1, 3, 1);
		Panel.Run(8);
		assertEquals(0, MainActivity.alarms.size() + MainActivity.faults.size());   // monitoring suspended
		msg.findViewById(R.id.buttonexit).performClick();
		Panel.Return(msg, main);
		Panel.Run(8);
		assertEquals(1, MainActivity.alarms.size());   // and running again
		assertEquals(1, MainActivity.faults.size());
		// Row 1 (bus 1) counts one alarm.
		assertEquals("1", MainScreenViewsTest.Alarms(main, 1));
		UsbBoard.Alarm(1, 1, 1, false);
		UsbBoard.Fault(1, 1, 3, 0);
		Panel.Run(6);   // the alarm stays until reset

		// A new baseline, so that the count below shows the wrong password sent nothing to the
		// board.
		n = UsbBoard.Writes().size();
		MainScreenViewsTest.Touch(main.findViewById(R.id.imgfaultrest));
		LoginActivity login = Panel.Opened(main, LoginActivity.class);
		assertEquals("sys", ((TextView) login.findViewById(R.id.editTextusername)).getText().toString());
		((TextView) login.findViewById(R.id.editTextpassword)).setText("123");
		login.findViewById(R.id.buttonlogin).performClick();
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		login.findViewById(R.id.textViewexit).performClick();
		Panel.Return(login, main);
		Panel.Run(6);
		assertEquals(n, UsbBoard.Writes().size());
		// The alarm is still listed after the refused reset.
		assertEquals(1, MainActivity.alarms.size());

		MainScreenViewsTest.Touch(main.findViewById(R.id.imgfaultrest));
		login = Panel.Opened(main, LoginActivity.class);
		((TextView) login.findViewById(R.id.editTextpassword)).setText("sys");
		login.findViewById(R.id.buttonlogin).performClick();
		Panel.Return(login, main);
		Panel.Run(8);
		assertTrue(UsbBoard.Written(0xFF, 0x300, 8) && UsbBoard.Written(1, 0x300, 8));   // reset sent to the loop cards
		// After the reset, alarm, fault and shield texts are all empty.
		assertEquals("", MainActivity.textalarm + MainActivity.textfault + MainActivity.textshield);
		assertEquals(0, MainActivity.alarms.size() + MainActivity.faults.size() + MainActivity.shields.size());
		assertEquals("", ((TextView) main.findViewById(R.id.textviewErrorInfo)).getText().toString());
		assertEquals("0", MainScreenViewsTest.Alarms(main, 1));

		UsbBoard.Set(UsbBoard.CTL, 0x14, 2);   // the controller's reset key: ADD_SYS_FLAG bit 0x02
		Panel.Run(2);
		UsbBoard.Set(UsbBoard.CTL, 0x14, 0);
		// The reset key opens the login just as the reset image does.
		login = Panel.Opened(main, LoginActivity.class);
		assertEquals("sys", ((TextView) login.findViewById(R.id.editTextusername)).getText().toString());
	}
}
