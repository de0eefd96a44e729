package com.talderia.lmsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.controls.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {

	@Test
	public void unlicensedStartShowsMainScreenAndAsksForAKeyThatIsNeverAccepted() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull((MainView) main.findViewById(R.id.buttonc7));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(KeyInputActivity.class.getName(), next.getComponent().getClassName());

		KeyInputActivity key = Robolectric.buildActivity(KeyInputActivity.class, next).setup().get();
		String guid = com.talderia.mcframe.MCFacade.Instance().GetSysCfgAttr("guid", "value");
		assertEquals("主机ID:" + guid.substring(0, 8), ((TextView) key.findViewById(R.id.textViewusername)).getText().toString());
		key.findViewById(R.id.buttonlogin).performClick();
		assertEquals("请输入密钥", ShadowToast.getTextOfLatestToast());
		((TextView) key.findViewById(R.id.editTextusername)).setText("12345678");
		key.findViewById(R.id.buttonlogin).performClick();
		assertEquals("密钥无效", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}
}
