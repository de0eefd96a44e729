package com.talderia.lmsys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.stubs.UsbBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The start, not a test: there is no panel here, Robolectric is the host. It attaches the USB board
 * stand-in (stubs/), starts MainActivity with the shipped settings, lets the app run for some seconds
 * (-Dstart.seconds, default 20), prints what the screen shows and writes PNGs of the windows under target/.
 * Its name keeps it out of the normal test run: mvn -q test -Dtest=StartPanel -Dsurefire.failIfNoSpecifiedTests=false
 * What it prints is also written to target/start-panel.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class StartPanel {

	/**
	 * Everything printed is also kept here for target/start-panel.txt.
	 */
	private final StringBuilder out = new StringBuilder();

	@Test
	public void start() throws Exception {
		UsbBoard.Attach(RuntimeEnvironment.getApplication());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Integer.getInteger reads the system property start.seconds; if it is missing or not a
		// number, 20 is used.
		Run(Integer.getInteger("start.seconds", 20));

		Activity front = main;
		Intent next, last = null;
		while ((next = shadowOf(main).getNextStartedActivity()) != null) last = next;
		// An intent without a component names no class, so the main screen stays in front.
		if (last != null && last.getComponent() != null) {
			// asSubclass throws if the started class is not an Activity.
			Class<? extends Activity> cls = Class.forName(last.getComponent().getClassName()).asSubclass(Activity.class);
			front = Robolectric.buildActivity(cls, last).setup().get();
			// Two seconds let the newly built screen lay out and load.
			Run(2);
		}

		Print("foreground: " + front.getClass().getName());
		Print("bus list (bus | total | alarms | faults):");
		ViewGroup buses = main.findViewById(R.id.linearlayout1);
		// Without linearlayout1 no rows are printed.
		for (int i = 0; buses != null && i < buses.getChildCount(); i++) {
			View row = buses.getChildAt(i);
			Print("  " + Text(row, R.id.TextViewbusno) + " | " + Text(row, R.id.TextViewfault) + " | "
					+ Text(row, R.id.TextViewalarm) + " | " + Text(row, R.id.TextViewtotal));
		}
		Print("list title: " + Text(main.getWindow().getDecorView(), R.id.textviewErrorTitle));
		Print("first line: " + Text(main.getWindow().getDecorView(), R.id.textviewfirstLine));
		Print("list shown: " + Text(main.getWindow().getDecorView(), R.id.textviewErrorInfo));
		Print("alarms: " + MainActivity.textalarm);
		Print("faults: " + MainActivity.textfault);
		Print("shields: " + MainActivity.textshield);
		Png(main, "start-main.png");
		if (front != main) Png(front, "start-front.png");
		try (FileOutputStream f = new FileOutputStream("target/start-panel.txt")) {
			f.write(out.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Lets the app's threads run while the main looper handles what they post. */
	private static void Run(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	private static String Text(View v, int id) {
		View t = v.findViewById(id);
		// A missing id or a view that is not text gives "", so a report line never throws.
		return t instanceof TextView ? ((TextView) t).getText().toString() : "";
	}

	private void Print(String s) {
		System.out.println(s);
		out.append(s).append('\n');
	}

	private void Png(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		// Bitmap.createBitmap throws on a width or height of 0, which a window not yet laid out
		// has, so 1 is the minimum.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The path is relative to the working directory, so target/ must already exist there.
		try (FileOutputStream f = new FileOutputStream("target/" + name)) {
			// PNG is lossless; the quality 100 is ignored.
			b.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		Print("window: target/" + name + " (" + b.getWidth() + "x" + b.getHeight() + ")");
	}
}
