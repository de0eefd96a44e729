/*
 * Menu dialog offering two accounts, super and sys, each as an image button. Each button opens
 * UserManageActivity with that account's name in the username extra. The exit label closes the
 * menu. Otherwise the screen only applies the shared immersive-mode and touch-notification
 * handling.
 */
package com.talderia.lmsys;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.controls.NewButton8c;
import com.talderia.mcframe.MCFacade;

public class UpdatePasswordActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);

		setContentView(R.layout.activity_update_password_td_8);

		// Both buttons use the same icon and differ only in their label and the name they pass on.
		NewButton8c buttonsuper = (NewButton8c) findViewById(R.id.imgsuper);
		buttonsuper.setImg(getResources().getDrawable(R.drawable.update1g));
		buttonsuper.setText("超级用户");
		buttonsuper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenUserManage("super");
			}
		});

		NewButton8c buttonsys = (NewButton8c) findViewById(R.id.imgsys);
		buttonsys.setImg(getResources().getDrawable(R.drawable.update1g));
		buttonsys.setText("系统用户");
		buttonsys.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenUserManage("sys");
			}
		});

		((TextView) findViewById(R.id.textViewexit)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Started without asking for a result, so nothing comes back here; the menu stays open
	 * underneath.
	 */
	private void OpenUserManage(String userName) {
		Intent intent = new Intent();
		intent.setClass(UpdatePasswordActivity.this, UserManageActivity.class);
		intent.putExtra("username", userName);
		startActivity(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The flags need API 19 and are reapplied each time focus returns, since revealing the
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
		// Notifies the handler on each touch-down if one exists, then dispatches normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (MCFacade.Instance().GetLightHandler() != null)
				MCFacade.Instance().GetLightHandler()
						.sendEmptyMessage(0);
		}

		return super.dispatchTouchEvent(ev);
	}
}
