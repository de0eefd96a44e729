/*
 * Checks the licence period file pemissionTime.txt on external storage against the day the panel
 * shows. An empty file lets the panel run with no expiry, even when the controller clock reports
 * the next day. Once the file holds an end time that has passed, the panel must open
 * PemissionTimeUpActivity as its clock crosses midnight. The saved haskey flag must then turn from
 * "Y" to "N". The panel date is taken from the stubbed controller, and the midnight check runs
 * from MainActivity.date.
 */
package com.talderia.lmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.mcframe.MCFacade;
import com.talderia.stubs.UsbBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LicenceExpiryTest {

	@Test
	public void emptyFileNeverExpiresAnEndedPeriodStopsThePanelOnTheNextDay() throws Exception {
		File txt = new File(Environment.getExternalStorageDirectory(), "pemissionTime.txt");
		txt.getParentFile().mkdirs();
		new FileOutputStream(txt).close();   // 永久
		Calendar clock = Calendar.getInstance();   // the controller's clock is on the next day
		clock.add(Calendar.DATE, 1);
		UsbBoard.Time(clock);
		MainActivity main = Panel.Start();
		String day = new SimpleDateFormat("yyyy-MM-dd").format(clock.getTime());
		TextView date = (TextView) main.findViewById(R.id.textviewdate);
		// Waits at most 30 rounds for the date text to take the controller's day.
		for (int i = 0; i < 30 && !date.getText().toString().startsWith(day); i++)
			Panel.Run(1);
		assertTrue(date.getText().toString(), date.getText().toString().startsWith(day));
		// No screen was opened: the empty file did not end the licence.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Y", LicenceGateTest.SavedHaskey());

		Calendar ended = Calendar.getInstance();   // the period ended yesterday
		ended.add(Calendar.DATE, -1);
		try (FileOutputStream out = new FileOutputStream(txt)) {
			// The end time is written as text in "yyyy-MM-dd HH:mm:ss", one day back.
			out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ended.getTime()).getBytes("UTF-8"));
		}
		MainActivity.date.setHours(23);   // the panel's clock (what the daily path reads) 3 s before midnight
		MainActivity.date.setMinutes(59);
		MainActivity.date.setSeconds(57);
		for (int i = 0; i < 30 && shadowOf(main).peekNextStartedActivity() == null; i++)
			Panel.Run(1);
		// Such date strings sort as text in time order, so a text past day + " 23:59:59" proves
		// that the clock crossed midnight before the check.
		assertTrue(date.getText().toString(), date.getText().toString().compareTo(day + " 23:59:59") > 0);
		PemissionTimeUpActivity up = Panel.Opened(main, PemissionTimeUpActivity.class);
		// The screen shows the first 8 characters of the host guid.
		assertEquals("主机ID:" + MCFacade.Instance().GetSysCfgAttr("guid", "value").substring(0, 8),
				((TextView) up.findViewById(R.id.textViewid)).getText().toString());
		assertEquals("N", LicenceGateTest.SavedHaskey());
	}
}
