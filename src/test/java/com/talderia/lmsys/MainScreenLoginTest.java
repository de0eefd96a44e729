/*
 * Checks the start-up login when "password" is "Y": LoginActivity opens with the user "sys" filled
 * in. A wrong password is refused with "密码错误", and the mains fault is not detected while the login
 * stays open. The right password closes the login, after which the mains fault appears and a
 * registered node's first value is read back as 250 within 70 s.
 */
package com.talderia.lmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.lm.LoopCard;
import com.talderia.mcframe.MCFacade;
import com.talderia.stubs.UsbBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenLoginTest {

	@Test
	public void startUpLoginStartsMonitoringOnlyWithTheRightPassword() throws Exception {
		MainActivity main = Panel.Start("password", "Y");
		UsbBoard.Mains(false);
		LoginActivity login = Panel.Opened(main, LoginActivity.class);
		assertEquals("sys", ((TextView) login.findViewById(R.id.editTextusername)).getText().toString());
		((TextView) login.findViewById(R.id.editTextpassword)).setText("123");
		login.findViewById(R.id.buttonlogin).performClick();
		Panel.Run(5);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// No fault text yet: monitoring waits for the login.
		assertEquals("", MainActivity.textfault);

		((TextView) login.findViewById(R.id.editTextpassword)).setText("sys");
		login.findViewById(R.id.buttonlogin).performClick();
		assertTrue(login.isFinishing());
		Panel.Return(login, main);
		assertTrue(MainActivity.textfault, Panel.Until(() -> MainActivity.textfault.contains("主电故障"), 15));
		// as in the unprotected start, the sampled values are read again every 20 s (ReadNowData)
		Panel.Register(main, 1, 1, 10010001, 0x2800);
		// 70 s spans more than three 20 s reading cycles, so at least one ReadNowData round is
		// included.
		assertTrue(Panel.Until(() -> ((LoopCard) MCFacade.Instance().GetDevice(1, 1)).getDeviceNodes().get(1).optValues[0] == 250f, 70));
	}
}
