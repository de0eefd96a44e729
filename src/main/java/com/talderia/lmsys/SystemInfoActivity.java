/*
 * Shows the host and loop-card versions, the app version, the host time and summed message
 * counters, refreshed once a second. ThrRefresh asks the controller to read the host time and then
 * posts to refreshHandler, which rebuilds every field on the UI thread from the controller and
 * from each device in the pool. The renderExit flag, set in onDestroy, ends that thread.
 */
package com.talderia.lmsys;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.lm.FDMCTL;
import com.talderia.lm.LoopCard;
import com.talderia.mcframe.MCFacade;

public class SystemInfoActivity extends Activity {
	private TextView tvVersion;
	private TextView tvLoopCardVersion;
	private TextView tvAppVersion;
	private TextView tvSystemTime;
	private TextView tvMsgCnt;
	private TextView tvLostMsgCnt;
	private TextView tvExit;
	/**
	 * volatile so that the refresh thread sees the write made in onDestroy; the loop ends within
	 * about a second of it.
	 */
	private volatile boolean renderExit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_system_info_td_8);

		tvVersion = (TextView) findViewById(R.id.editTextversion);
		tvLoopCardVersion = (TextView) findViewById(R.id.editTextversion2);
		tvAppVersion = (TextView) findViewById(R.id.editTextappversion);
		tvSystemTime = (TextView) findViewById(R.id.textViewsystemtime);
		tvMsgCnt = (TextView) findViewById(R.id.editTextmsgcnt);
		tvLostMsgCnt = (TextView) findViewById(R.id.editTextlostmsgcnt);
		tvExit = (TextView) findViewById(R.id.textViewexit);

		// If the package entry is missing, the app version stays blank and the screen still opens.
		try {
			tvAppVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		tvExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ThrRefresh thrRefresh = new ThrRefresh();
		thrRefresh.start();
	}

	@Override
	protected void onDestroy() {
		renderExit = true;
		super.onDestroy();
	}

	// 每秒读一次主机时间并刷新显示
	private class ThrRefresh extends Thread {
		@Override
		public void run() {
			// The flag is checked once per pass, so a pass already under way still posts one
			// message after destroy.
			while (!renderExit) {
				((FDMCTL) MCFacade.Instance().GetCTL()).ReadSystemTime(false);
				refreshHandler.sendEmptyMessage(0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Created during construction on the UI thread, so the views are only touched there.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			FDMCTL ctl = (FDMCTL) MCFacade.Instance().GetCTL();
			tvVersion.setText(ctl.GetVersion());
			tvSystemTime.setText(ctl.GetSystemTime());
			String versions = "";
			long msgCnt = 0, lostMsgCnt = 0;
			// Devices are indexed here from 0 to GetDevPoolNum - 1, unlike the bus numbers, which
			// start at 1.
			for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
				LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
				// Each card's version is the word at key "256", shown as high byte "." low byte,
				// so 0x0105 gives 1.5.
				int v = dev.getMapParms().get("256");
				versions += "总线" + dev.getBusNo() + ":" + (v >> 8) + "." + (v & 0xFF) + "  ";
				// The counters are summed into longs across all cards, so two cards with 100 and
				// 250 messages show 350.
				msgCnt += dev.totalMsgCnt;
				lostMsgCnt += dev.totalLostMsgCnt;
			}
			tvLoopCardVersion.setText(versions);
			tvMsgCnt.setText(msgCnt + "");
			tvLostMsgCnt.setText(lostMsgCnt + "");
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && Build.VERSION.SDK_INT >= 19) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (MCFacade.Instance().GetLightHandler() != null)
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
		}
		return super.dispatchTouchEvent(ev);
	}
}
