/*
 * Checks that a panel without a licence stays locked. It shows KeyInputActivity with the host ID,
 * refuses an empty or invalid key and polls no loop card. A hidden press of more than 15 s on the
 * settings image opens PemissionActivity, where choosing a period writes the end date and sets
 * haskey to "Y", so the next start monitors. SavedHaskey reads the flag back from FDMSys.xml in
 * the app's files directory, and LicenceExpiryTest uses it too.
 */
package com.talderia.lmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.components.XmlMode;
import com.talderia.stubs.UsbBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {

	/**
	 * Loads FDMSys.xml with XmlMode and returns the value attribute of the haskey node; it throws
	 * if the file does not exist.
	 */
	static String SavedHaskey() throws Exception {
		XmlMode cfg = new XmlMode();
		try (FileInputStream is = new FileInputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "FDMSys.xml"))) {
			cfg.LoadCfgFile(is);
		}
		return cfg.GetNodeAttr("haskey", "value");
	}

	/**
	 * Sends one bare event at (5, 5) with zero times, so a press is a DOWN then an UP sent apart.
	 */
	private static void Touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
	}

	@Test
	public void unlicensedPanelRefusesKeysUntilAPeriodIsChosenOnTheHiddenScreen() throws Exception {
		// The board is attached directly rather than through Panel.Start, so no licence is set up
		// beforehand.
		UsbBoard.Attach(RuntimeEnvironment.getApplication());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Panel.Run(8);
		KeyInputActivity key = Panel.Opened(main, KeyInputActivity.class);
		String guid = MCFacade.Instance().GetSysCfgAttr("guid", "value");
		// The host ID shown is the first 8 characters of the configuration guid.
		assertEquals("主机ID:" + guid.substring(0, 8), ((TextView) key.findViewById(R.id.textViewusername)).getText().toString());
		key.findViewById(R.id.buttonlogin).performClick();
		assertEquals("请输入密钥", ShadowToast.getTextOfLatestToast());
		((TextView) key.findViewById(R.id.editTextusername)).setText("12345678");
		key.findViewById(R.id.buttonlogin).performClick();
		assertEquals("密钥无效", ShadowToast.getTextOfLatestToast());
		assertFalse(UsbBoard.Read(1));   // no loop card polled: monitoring did not start
		key.findViewById(R.id.textViewexit).performClick();
		Panel.Touch(main.findViewById(R.id.buttonc7), 35, 18);   // the map of no device: nothing opens

		// the installer holds 高级设置 more than 15 s and chooses 12个月
		View setting = main.findViewById(R.id.imgsetting);
		Touch(setting, MotionEvent.ACTION_DOWN);
		// 15.5 s keeps the press past the 15 s the hidden screen needs.
		Panel.Run(15.5);
		Touch(setting, MotionEvent.ACTION_UP);
		Intent next = shadowOf(main).getNextStartedActivity();   // the newest: LoginActivity opens first on any press
		assertEquals(PemissionActivity.class.getName(), next.getComponent().getClassName());
		PemissionActivity pemission = Robolectric.buildActivity(PemissionActivity.class, next).setup().get();
		((Spinner) pemission.findViewById(R.id.spinner1)).setSelection(4);
		Touch(pemission.findViewById(R.id.buttonlogin), MotionEvent.ACTION_DOWN);
		Touch(pemission.findViewById(R.id.buttonlogin), MotionEvent.ACTION_UP);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.MONTH, 12);
		String written = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "pemissionTime.txt").toPath()), "UTF-8");
		// Only the date part is compared, because the time written depends on when the test runs.
		assertTrue(written, written.startsWith(new SimpleDateFormat("yyyy-MM-dd").format(end.getTime())));
		assertEquals("Y", SavedHaskey());

		// the next start monitors
		Robolectric.buildActivity(MainActivity.class).setup();
		Panel.Run(8);
		// Loop card 1 is polled after the new start, so monitoring began.
		assertTrue(UsbBoard.Read(1));
	}
}
