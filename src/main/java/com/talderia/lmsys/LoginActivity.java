/*
 * Password prompt for an account named by the caller. The name is shown but locked, the password
 * is checked with Users.u.Login, and the result code reports the outcome back to the caller. A
 * wrong password clears the field and shows a toast, and the dialog stays open for another try.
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
import android.widget.TextView;
import android.widget.Toast;

import com.example.lmsys.R;
import com.talderia.lm.entities.Users;
import com.talderia.mcframe.MCFacade;

public class LoginActivity extends Activity {
	private EditText etloginname;
	private EditText etpassword;
	private Button buttonlogin;
	private TextView tvExit;

	private String userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);


		setContentView(R.layout.loginform_td_8);

		this.etloginname = (EditText) findViewById(R.id.editTextusername);
		this.etpassword = (EditText) findViewById(R.id.editTextpassword);
		this.buttonlogin = (Button) findViewById(R.id.buttonlogin);
		this.tvExit = (TextView) findViewById(R.id.textViewexit);

		Intent intent = getIntent();
		// The username extra fixes which account is checked; the field is disabled so the user
		// can't change it.
		userName = intent.getStringExtra("username");

		this.etloginname.setText(userName);
		this.etloginname.setEnabled(false);

		this.tvExit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 0 equals RESULT_CANCELED, so the caller sees exit and back press alike, and only
				// success differs.
				setResult(0);
				finish();
			}
		});

		this.buttonlogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String password = etpassword.getText().toString();
				// Blank or space-only input is rejected without calling Login, but the untrimmed
				// text is what Login receives.
				if (password.trim().equals("")) {
					Toast.makeText(getApplicationContext(), "密码不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (Users.u.Login(userName, password)) {
					// The only path that sets 1, and only after Login returns true.
					setResult(1);
					finish();
				} else {
					etpassword.setText("");
					Toast.makeText(getApplicationContext(), "密码错误",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive flags need API 19 and are put back on every focus gain, since revealing the
		// bars clears them.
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
		// Message 0 goes out once per touch-down, and only when a handler exists. Normal dispatch
		// then follows.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (MCFacade.Instance().GetLightHandler() != null)
				MCFacade.Instance().GetLightHandler()
						.sendEmptyMessage(0);
		}

		return super.dispatchTouchEvent(ev);
	}
}
