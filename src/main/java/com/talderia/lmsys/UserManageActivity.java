/*
 * Provides a password-change screen for one user, whose name arrives in the launching Intent's
 * "username" extra and is shown in a locked field. onCreate picks a layout by screen size, binds
 * the views and attaches touch handlers. The OK image compares the two password fields and passes
 * a matching password to Users.Update. The cancel image clears both password fields, and the exit
 * text closes the screen. Window focus and touch overrides keep the screen immersive and send
 * message 0 to the framework's light handler on each touch-down.
 */
package com.talderia.lmsys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.lmsys.R;
import com.talderia.lm.FDMCTL;
import com.talderia.lm.entities.Users;
import com.talderia.mcframe.MCFacade;

public class UserManageActivity extends Activity {
	private EditText etloginname;
	private EditText etpassword;
	private EditText etpasswordag;
	private ImageView buttonok;
	private ImageView buttoncancel;
	private TextView tvExit;

	private String userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touches outside the window do not close the activity; only the exit text calls finish().
		setFinishOnTouchOutside(false);
		
		this.setTitleColor(Color.BLACK);

		// The controller from MCFacade decides between the compact and the standard layout; both
		// layouts must define every view id looked up below.
		FDMCTL mctl = (FDMCTL) MCFacade.Instance().GetCTL();

		if (mctl.isSmallScreen()) {
			setContentView(R.layout.activity_user_manage_td_8);
		} else {
			setContentView(R.layout.activity_user_manage);
		}
		
		this.etloginname = (EditText) findViewById(R.id.editTextusername);
		this.etpassword = (EditText) findViewById(R.id.editTextpassword);
		this.etpasswordag = (EditText) findViewById(R.id.editTextpasswordag);
		this.buttonok = (ImageView) findViewById(R.id.buttonok);
		this.buttoncancel = (ImageView) findViewById(R.id.buttoncancel);
		this.tvExit = (TextView) findViewById(R.id.textViewexit);

		Intent intent = getIntent();
		// The name comes only from the Intent and the field is disabled, so this screen can change
		// the password but not which user it applies to.
		userName = intent.getStringExtra("username");

		this.etloginname.setText(userName);
		this.etloginname.setEnabled(false);

		this.tvExit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.buttonok.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The pressed image is shown on ACTION_DOWN and the normal image on ACTION_UP; the
				// password logic runs only on ACTION_UP.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageView iv = (ImageView) v;
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.ok1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ImageView iv = (ImageView) v;
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.ok1w));
					String password = etpassword.getText().toString();
					String passwordag = etpasswordag.getText().toString();

					// Only whitespace-only input is rejected here; the untrimmed strings are
					// compared and saved, so " abc" and "abc" count as different.
					if (password.trim().equals("")
							|| passwordag.trim().equals("")) {
						Toast.makeText(getApplicationContext(), "密码不能为空",
								Toast.LENGTH_SHORT).show();
					} else {
						if (password.equals(passwordag)) {

							Users u = new Users();
							u.setUserName(userName);
							u.Update(password);

							Toast.makeText(getApplicationContext(), "修改成功",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), "两次密码不一致",
									Toast.LENGTH_SHORT).show();
						}
					}
				}

				// Returning false leaves the event unconsumed, so later handlers on the view still
				// receive it.
				return false;
			}
		});

		this.buttoncancel.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageView iv = (ImageView) v;
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.reset1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ImageView iv = (ImageView) v;
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.reset1w));
					// Reset clears only the two password fields; the locked user name stays.
					etpassword.setText("");
					etpasswordag.setText("");
				}
				return false;
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		/*
		 * 下面判断api版本，如果在旧版本无相应的API会导致程序闪退
		 */
		if (hasFocus && Build.VERSION.SDK_INT >= 19) {
			// These flags are applied again on every focus gain, so the bars hide again whenever
			// the window gets focus back.
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE// 布局位于状态栏下方
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									// 全屏
									| View.SYSTEM_UI_FLAG_FULLSCREEN
									// 隐藏导航栏
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Runs before the normal dispatch, so a touch-down anywhere in the window, including on
		// buttons, sends the message.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (MCFacade.Instance().GetLightHandler() != null)
				MCFacade.Instance().GetLightHandler()
						.sendEmptyMessage(0);
		}

		return super.dispatchTouchEvent(ev);
	}
}
