/*
 * Numeric keypad dialog for editing one setting. It receives the current text and a tag naming the
 * field, lets digits be appended or removed, and returns the new text with a result code picked
 * from the tag. The trailing character cut off on entry comes back as "C" on return.
 */
package com.talderia.lmsys;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.lmsys.R;
import com.talderia.mcframe.MCFacade;

public class NumbersActivity extends Activity {
	private EditText etNumber;
	private String temp;

	/**
	 * The array index is the digit the button types, so the order must stay 0 to 9.
	 */
	private final int[] buttonIds = { R.id.button0, R.id.button1, R.id.button2,
			R.id.button3, R.id.button4, R.id.button5, R.id.button6,
			R.id.button7, R.id.button8, R.id.button9 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_numbers);

		etNumber = (EditText) findViewById(R.id.editTextnumber);

		Intent intent = getIntent();
		String text = intent.getStringExtra("text");
		// Names the field being edited; it is used only to pick the result code on OK.
		temp = intent.getStringExtra("temp");
		// 传入的值末尾多一个字符
		etNumber.setText(text.substring(0, text.length() - 1));

		for (int i = 0; i < buttonIds.length; i++) {
			// A fresh final string per iteration, because the listener can't capture the changing
			// loop counter.
			final String digit = "" + i;
			findViewById(buttonIds[i]).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					etNumber.append(digit);
				}
			});
		}

		((Button) findViewById(R.id.buttondelete)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = etNumber.getText().toString();
				// Delete on an empty field does nothing.
				if (s.length() > 0) {
					etNumber.setText(s.substring(0, s.length() - 1));
				}
			}
		});

		((Button) findViewById(R.id.buttonok)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = etNumber.getText().toString();
				if (s.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入数字",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Tag to code: tvPollingCycle 1, tvAlarmCycle 2, tvFaultAllowTimes 3, tvBusNo 5,
				// tvAddress 6. An unknown or missing tag returns 0, which equals RESULT_CANCELED.
				int resultCode = 0;
				if ("tvPollingCycle".equals(temp)) {
					resultCode = 1;
				} else if ("tvAlarmCycle".equals(temp)) {
					resultCode = 2;
				} else if ("tvFaultAllowTimes".equals(temp)) {
					resultCode = 3;
				} else if ("tvBusNo".equals(temp)) {
					resultCode = 5;
				} else if ("tvAddress".equals(temp)) {
					resultCode = 6;
				}
				Intent data = new Intent();
				// Example: "30C" comes in and is shown as "30"; the user types 5, and "305C" goes
				// back.
				data.putExtra("text", s + "C");
				setResult(resultCode, data);
				finish();
			}
		});

		((Button) findViewById(R.id.buttonexit)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result is set here, so the caller gets RESULT_CANCELED with no data.
				finish();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The flags need API 19 and are reset on each focus gain, since revealing the bars clears
		// them.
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
		// Each touch-down notifies the handler, if one exists, and the event is then dispatched
		// normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (MCFacade.Instance().GetLightHandler() != null)
				MCFacade.Instance().GetLightHandler()
						.sendEmptyMessage(0);
		}

		return super.dispatchTouchEvent(ev);
	}
}
