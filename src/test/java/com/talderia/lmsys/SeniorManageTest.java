package com.talderia.lmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.lm.LoopCard;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.components.XmlMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

/** 高级设置: the settings screen itself, clear history, data backup, 完成. */
@RunWith(RobolectricTestRunner.class)
public class SeniorManageTest {

	/** A finger down and, `ms` later, up on `v` (the screens listen for touches). */
	static void Touch(View v, long ms) throws InterruptedException {
		// The up event is stamped t + ms, so handlers that compare event times see a press of
		// `ms`. idle() then runs what the touch posted without moving the clock.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Thread.sleep(ms);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String Text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 高级设置 on the main screen, the super user's password, SeniorManageActivity opened. */
	static SeniorManageActivity Senior(MainActivity main, String password) throws Exception {
		Panel.Run(1.1);
		Touch(main.findViewById(R.id.imgsetting), 80);
		LoginActivity login = Panel.Opened(main, LoginActivity.class);
		((TextView) login.findViewById(R.id.editTextpassword)).setText(password);
		login.findViewById(R.id.buttonlogin).performClick();
		// Login must finish itself. Its result, handed to main, is what makes main start
		// SeniorManageActivity.
		assertTrue(login.isFinishing());
		Panel.Return(login, main);
		return Panel.Opened(main, SeniorManageActivity.class);
	}

	/** A field of the settings screen through the keypad: clears it, types `digits`, OK. */
	private static void Keypad(SeniorManageActivity senior, int field, String digits) {
		senior.findViewById(field).performClick();
		NumbersActivity num = Panel.Opened(senior, NumbersActivity.class);
		// The field is cleared first. OK on an empty field must be refused with a toast and the
		// keypad must stay open.
		while (Text(num, R.id.editTextnumber).length() > 0)
			num.findViewById(R.id.buttondelete).performClick();
		num.findViewById(R.id.buttonok).performClick();
		assertEquals("请输入数字", ShadowToast.getTextOfLatestToast());
		assertFalse(num.isFinishing());
		for (char c : digits.toCharArray())
			num.findViewById(num.getResources().getIdentifier("button" + c, "id", num.getPackageName())).performClick();
		num.findViewById(R.id.buttonok).performClick();
		Panel.Return(num, senior);
		// The keypad's result writes the typed digits into the field.
		assertEquals(digits, Text(senior, field));
	}

	/** The values of `nodes` in the FDMSys.xml the app saved, read afresh as a restart does. */
	static String Saved(Activity a, String... nodes) throws Exception {
		// Reads the saved file, not the app's config in memory, so only what reached disk is seen.
		XmlMode saved = new XmlMode();
		try (FileInputStream in = new FileInputStream(new File(a.getFilesDir(), "FDMSys.xml"))) {
			saved.LoadCfgFile(in);
		}
		StringBuilder s = new StringBuilder();
		// Values are joined by single spaces and the trailing one is trimmed. A missing value
		// appends as "null".
		for (String n : nodes)
			s.append(saved.GetNodeAttr(n, "value")).append(' ');
		return s.toString().trim();
	}

	static int Count(Activity a, String sql) {
		// A separate read-only connection. It is closed in finally even if the query throws. The
		// query must return a row: count(*) always does, while a select on PhyDevices needs the
		// device to exist.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("mc.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery(sql, null)) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			db.close();
		}
	}

	@Test
	public void settingsSavedBusCountReloadsHistoryClearedBackupAndFinish() throws Exception {
		MainActivity main = Panel.Start();

		// 清除历史: an event in the history (mains fault), confirmed, history empty
		SeniorManageActivity senior = Senior(main, "super");
		com.talderia.stubs.UsbBoard.Mains(false);
		// The fault reaches ExceptionEvents from the app's threads, so this waits up to 20 s
		// rather than checking once.
		assertTrue(Panel.Until(() -> Count(main, "select count(*) from ExceptionEvents") > 0, 20));
		Touch(senior.findViewById(R.id.imgclear), 10);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Panel.Until(() -> Count(main, "select count(*) from ExceptionEvents") == 0, 20));

		// brightness level 2 and OK: the result sets the main screen's brightness
		senior.findViewById(R.id.buttonlevel2).performClick();
		Touch(senior.findViewById(R.id.buttonok), 10);
		assertEquals("设置完成", ShadowToast.getTextOfLatestToast());
		senior.findViewById(R.id.textViewexit).performClick();
		// Only brightness changed, and the result code is 3.
		assertEquals(3, shadowOf(senior).getResultCode());
		Panel.Return(senior, main);
		// 0.05882353 is 15/255 as a float. The 1e-6 tolerance absorbs rounding.
		assertEquals(0.05882353f, main.getWindow().getAttributes().screenBrightness, 1e-6);

		// cycles through the keypad, check boxes, bus count 2, OK saves; the changed count reloads bus list and cards
		senior = Senior(main, "super");
		Keypad(senior, R.id.editTextpollingcycle, "150");
		Keypad(senior, R.id.editTextalarmcycle, "9000");
		Keypad(senior, R.id.editTextfaultallowtime, "5");
		// Each click flips one check box. The saved syncAlarm N and demo Y below follow from one
		// flip each.
		senior.findViewById(R.id.checkBox1).performClick();
		senior.findViewById(R.id.checkBox2).performClick();
		((Spinner) senior.findViewById(R.id.spinner1)).setSelection(1);
		Touch(senior.findViewById(R.id.buttonok), 10);
		// The values come back in the order of the nodes asked for.
		assertEquals("150 9000 5 N Y 2", Saved(main, "poolInvl", "faultTestInvl", "faultTestCnt", "syncAlarm", "demo", "busAmount"));
		senior.findViewById(R.id.textViewexit).performClick();
		// With the bus count changed the result is 8, not 3, and main reloads its bus list and
		// cards.
		assertEquals(8, shadowOf(senior).getResultCode());
		Panel.Return(senior, main);
		assertTrue(Panel.Until(() -> MCFacade.Instance().GetDevice(2, 2) instanceof LoopCard, 20));
		assertEquals(3, ((ViewGroup) main.findViewById(R.id.linearlayout1)).getChildCount());

		senior = Senior(main, "super");
		// 数据备份: no USB stick (/storage) -> the code's message; with it, the database copied there
		File stick = new File("/storage");
		// The test needs a host without /storage. The copy is tried only if mkdir succeeds, and
		// both files are removed in finally so a rerun starts without the stick.
		assertFalse(stick.exists());
		Touch(senior.findViewById(R.id.imgcopy), 10);
		assertEquals("请插入U盘", ShadowToast.getTextOfLatestToast());
		if (stick.mkdir()) {
			try {
				Touch(senior.findViewById(R.id.imgcopy), 10);
				assertEquals("备份完成", ShadowToast.getTextOfLatestToast());
				// Only the byte length of the copy is compared with the database.
				assertEquals(main.getDatabasePath("mc.db").length(), new File(stick, "mc.db").length());
			} finally {
				new File(stick, "mc.db").delete();
				stick.delete();
			}
		}

		// 完成: result 1, on which MainActivity ends the app (System.exit): not handed on
		Touch(senior.findViewById(R.id.buttonfinish), 10);
		assertTrue(senior.isFinishing());
		assertEquals(1, shadowOf(senior).getResultCode());
	}
}
