/*
 * Dialog-style screen that shows a host ID cut from the configured guid and takes a key entry. An
 * empty entry asks for input, and any other entry is reported invalid. Every touch-down first
 * notifies the light handler, and immersive full-screen is reapplied each time the window regains
 * focus.
 */
package com.talderia.lmsys;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.lmsys.R;
import com.talderia.mcframe.MCFacade;

public class KeyInputActivity extends Activity {
	private EditText etKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touches outside the dialog window don't close it; only the exit label does.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_key_input);

		TextView tvId = (TextView) findViewById(R.id.textViewusername);
		// The guid value must have at least eight characters, or substring throws and the screen
		// fails to open.
		tvId.setText("主机ID:" + MCFacade.Instance().GetSysCfgAttr("guid", "value").substring(0, 8));
		etKey = (EditText) findViewById(R.id.editTextusername);

		// 代码中没有密钥方案：不接受任何密钥，授权仍走PemissionActivity
		((Button) findViewById(R.id.buttonlogin)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a key made only of spaces counts as empty.
				if (etKey.getText().toString().trim().equals("")) {
					Toast.makeText(getApplicationContext(), "请输入密钥",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "密钥无效",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		((TextView) findViewById(R.id.textViewexit)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The immersive flags exist only from API 19. They are reapplied on each focus gain
		// because the system clears them once the bars are revealed.
		if (hasFocus && Build.VERSION.SDK_INT >= 19) {
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only the first finger-down of a gesture sends message 0, so moves and lifts don't repeat
		// it. The event is still passed on, so views get it as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (MCFacade.Instance().GetLightHandler() != null)
				MCFacade.Instance().GetLightHandler()
						.sendEmptyMessage(0);
		}

		return super.dispatchTouchEvent(ev);
	}
}
