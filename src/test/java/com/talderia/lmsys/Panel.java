package com.talderia.lmsys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talderia.lm.entities.PhyDevices;
import com.talderia.lm.entities.UIPositions;
import com.talderia.mcframe.components.XmlMode;
import com.talderia.stubs.UsbBoard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

/**
 * The licensed panel for the tests: the USB board stand-in attached, the shipped settings copied into the app's
 * files dir with haskey=Y (the tests begin behind the licence check) and the given changes, MainActivity started.
 */
public class Panel {

	/** settings: pairs of node (or node@attribute, default value) and value to set in the copy of FDMSys.xml. */
	public static MainActivity Start(String... settings) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		UsbBoard.Attach(app);
		XmlMode cfg = new XmlMode();
		try (InputStream is = app.getAssets().open("FDMSys.xml")) {
			cfg.LoadCfgFile(is);
		}
		// haskey is set before the caller's settings, so a setting can still change it.
		cfg.SetNodeAttr("haskey", "value", "Y");
		// Settings come in pairs. An odd count throws when settings[i + 1] is read.
		for (int i = 0; i < settings.length; i += 2) {
			// Appending "@value" supplies the default attribute. "printer@port" splits to
			// [printer, port, value] and sets port; "hostid" splits to [hostid, value].
			String[] n = (settings[i] + "@value").split("@");
			// An unknown node or attribute throws, so a misspelled setting cannot leave the
			// shipped value in place unnoticed.
			if (!cfg.SetNodeAttr(n[0], n[1], settings[i + 1]))
				throw new IllegalArgumentException(settings[i]);
		}
		// The copy is written before the activity is built, so MainActivity reads the changed file
		// from the files dir.
		cfg.SaveCfgFile(new File(app.getFilesDir(), "FDMSys.xml"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Run(3);
		return main;
	}

	/** Registers a node of the board as a scan does (PhyDevices, UIPositions at its address) and reloads. */
	public static void Register(MainActivity main, int bus, int address, int mac, int typeId) throws Exception {
		PhyDevices pd = new PhyDevices();
		pd.BusNo = bus;
		pd.Address = address;
		pd.MacAddr = mac;
		pd.TypeId = typeId;
		pd.SaveDevice();
		UIPositions up = new UIPositions();
		up.setUiPosition(address);
		up.setStatue(-1);
		up.setBusNo(bus);
		up.setMacAddr(mac);
		up.SavePosition();
		// The saved rows get a second before the reload, and the cards get 3 s after it to pick up
		// the node.
		Run(1);
		main.ReloadDevices();
		Run(3);
	}

	/** Lets the app's threads work for some seconds while the main looper handles what they post. */
	public static void Run(double seconds) throws InterruptedException {
		// Runs ceil(seconds × 10) steps of 100 ms: 0.2 gives 2, 1.1 gives 11. idleFor advances the
		// main looper's clock, and sleep gives the app's own threads real time.
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	/** A finger on `v` at (x, y), lifted after 0.2 s: the screens act on the touch events. */
	public static void Touch(View v, float x, float y) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Run(0.2);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
		Run(0.2);
	}

	public static String Text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Lets the panel run until `done` holds, at most `seconds` (the board's timing varies under load). */
	public static boolean Until(java.util.function.BooleanSupplier done, int seconds) throws InterruptedException {
		// Checks every 0.5 s for seconds × 2 rounds. The final check is returned, so a condition
		// met during the last round still counts; 0 seconds means one check.
		for (int i = 0; i < seconds * 2 && !done.getAsBoolean(); i++)
			Run(0.5);
		return done.getAsBoolean();
	}

	/** The activity that `from` started last, set up as Android would (the older ones are dropped). */
	public static <T extends Activity> T Opened(Activity from, Class<T> cls) {
		Intent last = shadowOf(from).getNextStartedActivity(); // the newest
		// Empties the queue so a later call does not find an older intent from this activity.
		while (shadowOf(from).getNextStartedActivity() != null)
			;
		// Fails if nothing was started or a different screen was, naming what was started.
		if (last == null || !cls.getName().equals(last.getComponent().getClassName()))
			throw new AssertionError("expected " + cls.getSimpleName() + " started, got " + last);
		return Robolectric.buildActivity(cls, last).setup().get();
	}

	/** Ends `a` and hands its result to `to`, as Android does for startActivityForResult. */
	public static void Return(Activity a, Activity to) {
		// The result is matched through the intent `a` was started with, so `a` should come from
		// Opened.
		shadowOf(to).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}
}
