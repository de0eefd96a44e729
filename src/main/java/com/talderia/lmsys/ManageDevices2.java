/*
 * Device list and scan screen for one bus at a time. The spinner picks the bus, and LoadDevices
 * rebuilds the rows from the PhyDevices table, keeping each row's column strings as its tag for
 * the batch-setting screen. A scan suspends monitoring and runs ReadMacAddress and then Detection
 * on the chosen loop card in a background thread. That thread then posts to scanHandler, which
 * reloads the list on the UI thread. The scanning and scanStop flags are shared between the UI
 * thread and the scan thread, and the result code tells the caller whether a device was added by
 * hand.
 */
package com.talderia.lmsys;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.lmsys.R;
import com.talderia.controls.ManageDeviceItem;
import com.talderia.lm.LoopCard;
import com.talderia.lm.entities.PhyDevices;
import com.talderia.lm.entities.UIPositions;
import com.talderia.mcframe.MCFacade;

import java.util.ArrayList;
import java.util.List;

public class ManageDevices2 extends Activity {
	private Spinner spinnerBus;
	private ManageDeviceItem title;
	private LinearLayout linearLayout;
	private List<ManageDeviceItem> itemlist = new ArrayList<ManageDeviceItem>();
	private TextView tvExit;
	/**
	 * Bus shown in the list, counted from 1 and set from the spinner position.
	 */
	private int busNo = 1;
	/**
	 * Both flags are volatile because the UI thread and the scan thread each read and write them.
	 */
	private volatile boolean scanning = false;
	private volatile boolean scanStop = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_manage_devices_small2_td_8);
		// 任何方式退出主界面都恢复巡检；手动添加过设备返回1，主界面重新加载设备
		setResult(2);

		spinnerBus = (Spinner) findViewById(R.id.spinner1);
		title = (ManageDeviceItem) findViewById(R.id.managedevicetitle);
		linearLayout = (LinearLayout) findViewById(R.id.linearlayout1);
		tvExit = (TextView) findViewById(R.id.textViewexit);

		String[] titleStrings = { "编号", "型号", "功能描述", "总线", "地址", "物理地址", "安装位置" };
		title.setTextViewTextAll(titleStrings);
		title.getCheckBox().setVisibility(View.INVISIBLE);

		List<String> buses = new ArrayList<String>();
		// One spinner entry per bus, labelled 1..GetBusAmount, so spinner position p is bus p + 1.
		for (int i = 1; i <= MCFacade.Instance().GetBusAmount(); i++) {
			buses.add(i + "");
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, buses);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerBus.setAdapter(adapter);
		spinnerBus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner's initial selection also arrives here, and that is what first fills
				// the list.
				busNo = position + 1;
				LoadDevices();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		findViewById(R.id.buttonscan).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second press while a scan runs is ignored; the scan thread clears the flag
				// when it finishes.
				if (scanning) {
					return;
				}
				scanning = true;
				scanStop = false;
				MCFacade.Instance().MonitorSuspend();
				final LoopCard lc = (LoopCard) MCFacade.Instance().GetDevice(busNo, busNo);
				new Thread() {
					public void run() {
						// 回复由MainActivity.ReceiveData登记新设备
						lc.ReadMacAddress(false);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Stop only takes effect if it is pressed before Detection starts; it does
						// not interrupt a ReadMacAddress or Detection call already running.
						if (!scanStop) {
							lc.Detection(false);
						}
						scanning = false;
						// 等ReceiveData登记的设备写入数据库
						scanHandler.sendEmptyMessageDelayed(0, 1000);
					}
				}.start();
			}
		});
		findViewById(R.id.buttonstop).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Monitoring is resumed here, not when the scan thread finishes.
				scanStop = true;
				MCFacade.Instance().MonitorResume();
			}
		});
		findViewById(R.id.buttonhandadd).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ManageDevices2.this, HandAddDeviceActivity.class);
				startActivityForResult(intent, ActivityJumpResult.DeviceManage.getValue());
			}
		});
		findViewById(R.id.buttonsetting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// BatchSettingActivity读取序号1..count-1
				Intent intent = new Intent();
				intent.setClass(ManageDevices2.this, BatchSettingActivity.class);
				int n = 0;
				// Selected rows are numbered from 1 in list order: with 3 rows selected, No1..No3
				// and their siblings are written and count is 4. The tag order (0 number, 1 model,
				// 2 description, 3 bus, 4 address, 5 mac, 6 position) must match the array s built
				// in LoadDevices.
				for (ManageDeviceItem item : itemlist) {
					if (item.getSelected()) {
						n++;
						String[] s = (String[]) item.getTag();
						intent.putExtra("No" + n, s[0]);
						intent.putExtra("type" + n, s[1]);
						intent.putExtra("desc" + n, s[2]);
						intent.putExtra("busno" + n, s[3]);
						intent.putExtra("address" + n, s[4]);
						intent.putExtra("mac" + n, s[5]);
						intent.putExtra("position" + n, s[6]);
					}
				}
				intent.putExtra("count", n + 1);
				startActivity(intent);
			}
		});
		findViewById(R.id.buttoncomplementcode).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ManageDevices2.this, ComplementCodeActivity.class);
				startActivity(intent);
			}
		});
		tvExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 当前总线的设备列表
	private void LoadDevices() {
		linearLayout.removeAllViews();
		itemlist.clear();
		// Reads every device and filters by bus here. One PhyDevices object is reused for all
		// rows, which works because each row's values are copied into strings before the next
		// UnPackRow.
		Cursor c = PhyDevices.pd.LoadAllDevicesDM();
		PhyDevices pd = new PhyDevices();
		while (c.moveToNext()) {
			pd.UnPackRow(c);
			if (pd.BusNo != busNo) {
				continue;
			}
			// Model and description come from the config node named "m" plus the high byte of
			// TypeId, so 0x5300 gives m83. A missing entry is shown as an empty string.
			String node = "m" + (pd.TypeId >> 8);
			String type = MCFacade.Instance().GetSysCfgAttr(node, "value");
			String desc = MCFacade.Instance().GetSysCfgAttr(node, "desc");
			String[] s = { pd.getUiPosition() + "", type == null ? "" : type, desc == null ? "" : desc,
					pd.BusNo + "", pd.Address + "", pd.MacAddr + "", pd.getGroupDesc() + pd.getDeviceDesc() };
			ManageDeviceItem item = new ManageDeviceItem(ManageDevices2.this, null);
			item.setTextViewTextAll(s);
			// The tag is the same array as the displayed text, so the batch-setting extras match
			// what the row shows.
			item.setTag(s);
			item.uiPosition = pd.getUiPosition();
			item.setTypeId(pd.TypeId);
			linearLayout.addView(item);
			itemlist.add(item);
		}
		c.close();
	}

	/**
	 * Created while the activity is constructed on the UI thread, so messages from the scan thread
	 * are handled there.
	 */
	private Handler scanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;	// 扫描中退出：线程随后发来的消息不再刷新
			}
			LoadDevices();
			Toast.makeText(getApplicationContext(), "扫描完成", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1) {
			if (data != null && requestCode == ActivityJumpResult.DeviceManage.getValue()) {
				// 手动添加的设备：按地址登记界面位置，列表和主界面才能显示
				UIPositions up = new UIPositions();
				// Any missing extra falls back to 0.
				up.setUiPosition(data.getIntExtra("address", 0));
				up.setStatue(-1);
				up.setBusNo(data.getIntExtra("busno", 0));
				up.setMacAddr(data.getIntExtra("mac", 0));
				up.Save();	// 直接保存（不经SqlPool），下面的列表才能读到
				setResult(1);
			}
			// Any result of 1 reloads the list, including results from screens other than
			// hand-add.
			LoadDevices();
		}
	}

	@Override
	protected void onDestroy() {
		// Keeps a pending Detection from starting and drops a refresh already queued; a message
		// sent after this point is ignored by the isFinishing check.
		scanStop = true;
		scanHandler.removeMessages(0);
		super.onDestroy();
	}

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
