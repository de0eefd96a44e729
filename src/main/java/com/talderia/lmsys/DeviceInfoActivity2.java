/*
 * Shows live details of one node on a loop card and keeps them current while the screen is open.
 * onCreate finds the node from the index passed in the intent, fills the fixed fields, and starts
 * two background loops. One loop asks the card to read current and maximum data every 2 s. The
 * other posts to refreshInfoHandler every 1 s, so Render runs on the main thread and redraws the
 * version, channel rows and state text from the card's parameter map. Opening the settings screen
 * stops both loops, and its result restarts them.
 */
package com.talderia.lmsys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.controls.DeviceInfoItem;
import com.talderia.lm.CHAttr;
import com.talderia.lm.CHType;
import com.talderia.lm.DeviceNode;
import com.talderia.lm.FDMCTL;
import com.talderia.lm.LoopCard;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.DeviceStat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("ClickableViewAccessibility")
public class DeviceInfoActivity2 extends Activity {
	/**
	 * Copied from MainActivity's static field when the activity is constructed; it is passed as
	 * both arguments when the card device is looked up.
	 */
	private int baseBusNo = MainActivity.basebusNo;
	private TextView tvVersion, tvNo, tvFault, tvBusNo, tvAddress, tvTypeDesc, tvInstallposition, tvExit,tvct;

	private DeviceNode deviceNode;
	private LoopCard device;
	/**
	 * The node's own address, used to build parameter-map keys and for the read and reset calls;
	 * it differs from num, which is only a list index.
	 */
	private int address;
	/**
	 * Index into the card's node list, taken from the "address" extra; it is displayed in tvNo and
	 * forwarded to ParmsActivity2.
	 */
	private int num;
	private boolean writeComplete = true;
	/**
	 * Guards the settings button so a second tap cannot open ParmsActivity2 again before its
	 * result has returned.
	 */
	private boolean isActivityOpen = false;
	private LinearLayout linearlayout1;
	/**
	 * Each loop compares its field with itself, so assigning a new thread here makes any older
	 * loop exit on its next pass.
	 */
	private volatile ThrRender thrRender;
	private volatile Thread thrRead;
	/**
	 * Once true, channel ids are no longer sorted; rows already in the layout keep the order from
	 * the first render.
	 */
	private boolean firstload = false;
	/**
	 * One row per channel id, reused on every render so each channel is added to linearlayout1
	 * only once.
	 */
	private Map<Integer, DeviceInfoItem> parmsListItems = new HashMap<Integer, DeviceInfoItem>();// 参数列表
	/**
	 * Shared stop flag for both loops; it is volatile so the worker threads see writes made on the
	 * main thread.
	 */
	private volatile boolean renderExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setFinishOnTouchOutside(false);
		this.setTitleColor(Color.BLACK);// 标志为黑字
		if (((FDMCTL) MCFacade.Instance().GetCTL()).isSmallScreen()) {
			this.setContentView(R.layout.deviceinfo2_td_8);
		} else
			this.setContentView(R.layout.deviceinfo2);
		num = getIntent().getIntExtra("address", 0);
		linearlayout1 = (LinearLayout) findViewById(R.id.linearlayout1);
		// 获取全局的设备及子设备信息对象
		device = (LoopCard) MCFacade.Instance().GetDevice(baseBusNo, baseBusNo);
		deviceNode = device.getDeviceNodes().get(num);
		address = deviceNode.getAddress();
		Thread run = new Thread() {
			public void run() {
				// Besides renderExit, the identity check lets this loop end after onActivityResult
				// has replaced thrRead, even if renderExit was set back to false during the 2 s
				// sleep.
				while (!renderExit && thrRead == this) {
					device.ReadNowData(address);
					device.ReadMax(address);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		thrRead = run;
		run.start();
		tvVersion = (TextView) findViewById(R.id.editTextversion);
		tvNo = (TextView) findViewById(R.id.editTexttype);
		tvFault = (TextView) findViewById(R.id.editTextfaultstate);
		tvBusNo = (TextView) findViewById(R.id.editTextbusno);
		tvAddress = (TextView) findViewById(R.id.editTextaddress);
		tvTypeDesc = (TextView) findViewById(R.id.editTextCGtype);
		tvInstallposition = (TextView) findViewById(R.id.editTextinstallposition);
		tvExit = (TextView) findViewById(R.id.textViewexit);
		
		// 设置基础数据
		tvBusNo.setText(baseBusNo + "");
		tvAddress.setText(deviceNode.getMacAddr() + "");
		tvNo.setText(num + "");
		// The high byte of the type id selects the config entry, e.g. type id 0x5301 gives the key
		// "m83".
		tvTypeDesc.setText(MCFacade.Instance().GetSysCfgAttr("m" + (deviceNode.getTypeID() >> 8), "desc"));
		// The version is stored under key address + 255 as major * 256 + minor, so address 1 reads
		// key "256", and a value of 284 shows as "1.28".
		int version = device.getMapParms().get("" + (address + 256 - 1));
		tvVersion.setText(version / 256 + "." + version % 256);
		
		ImageView buttontest = (ImageView) findViewById(R.id.buttontest);
		buttontest.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
					((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.test1g));
				else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.test1w));
					Intent intent = new Intent();
					intent.setClass(DeviceInfoActivity2.this, SendMessageActivity.class);
					intent.putExtra("message", "测试中......");
					intent.putExtra("address", address);
					intent.putExtra("busno", 0);
					// The test and reset buttons both use the Search request code, so
					// onActivityResult treats a result of 1 from either screen as a request to
					// reset the fault.
					startActivityForResult(intent, ActivityJumpResult.Search.getValue());
				}
				// Returning false leaves the view's own touch handling in effect after the image
				// swap.
				return false;
			}
		});
		
		ImageView buttonreset = (ImageView) findViewById(R.id.buttonreset);
		buttonreset.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
            @Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
					((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.resetdevice1g));
				else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.resetdevice1w));
					Intent intent = new Intent();
					intent.setClass(DeviceInfoActivity2.this, LoginActivity.class);
					intent.putExtra("username", "sys");
					startActivityForResult(intent, ActivityJumpResult.Search.getValue());
				}
				return false;
			}
		});
		
		ImageView buttonFaultReset = (ImageView) findViewById(R.id.buttonfaultreset);
		// Hidden, but its listener still swaps the pressed and released images.
		buttonFaultReset.setVisibility(View.INVISIBLE);
		buttonFaultReset.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
			    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
					((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.faultreset11g));
				else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.faultreset11w));
				}
				return false;
			}
		});
		
		ImageView buttonsetting = (ImageView) findViewById(R.id.buttonsetting);
		buttonsetting.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
					((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.set1g));
				else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.set1w));
					if (!isActivityOpen) {
						isActivityOpen = true;
						// Stops both refresh loops while the settings screen is open; the ParmsSet
						// result starts new ones.
						renderExit = true;
						device.ReadState(address);
						Intent intent = new Intent();
						intent.setClass(DeviceInfoActivity2.this, ParmsActivity2.class);
						intent.putExtra("address", num);
						startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());
					}
				}

				return false;
			}
		});
		
		tvExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				renderExit = true;
				finish();
			}
		});
		if (device != null) {
			thrRender = new ThrRender();
			thrRender.start();
		}

	}

	@Override
	protected void onDestroy() {
		// Lets both loops end after their current sleep, so they stop posting refreshes to a
		// destroyed screen.
		renderExit = true;
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes HOME and does not call super for any key, so every other key reports as
		// unhandled here.
		if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			return true;
		}
		return false;
	}

	/**
	 * Created on the main thread during construction, so handleMessage runs there and Render may
	 * touch views.
	 */
	public Handler refreshInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			Render();
		}
	};
	
	
	private void UpdateStateText() {
		// Checks run in priority order: a card connection fault, then an offline card or a
		// disconnected node, and only then the node's lmStat.
		if (device.getConnectFault()) {

			SpannableString ss = new SpannableString("故障！短路故障！");
			ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvFault.setText(ss);

		} else if (device.getDevStat() == DeviceStat.Offline || deviceNode.isDisconnect()) {

			SpannableString ss = new SpannableString("故障，传感器断路！");
			ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvFault.setText(ss);

		} else {
			switch (deviceNode.lmStat) {

			case NORMAL:
				SpannableString ss = new SpannableString("正常");
				ss.setSpan(new ForegroundColorSpan(Color.BLUE), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvFault.setText(ss);
				break;

			case ALARM:
				SpannableString ss1 = new SpannableString("报警，测量值异常！");
				ss1.setSpan(new ForegroundColorSpan(Color.RED), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvFault.setText(ss1);
				break;
			case FAULT:
				// An alarm text already shown is kept when the state later reads FAULT, so the
				// alarm stays visible.
				if (!tvFault.getText().toString().equals("报警，测量值异常！")) {
					SpannableString ss2 = new SpannableString("故障，接线故障！");
					ss2.setSpan(new ForegroundColorSpan(Color.RED), 0, ss2.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tvFault.setText(ss2);
				}
				break;
			default:
				break;
			}
		}
	}

	// 界面刷新函数
	private void Render() {
		// 获取信息列表
		Set<Integer> ids = deviceNode.getCHAttr().keySet();
		Iterator<Integer> iterator = ids.iterator();

		int i;
		List<Integer> listint = new ArrayList<Integer>();
		String version = "" + device.getMapParms().get("" + (address + 256 - 1));
		// A stored version of 0 means it has not been read yet, so a placeholder is shown instead
		// of "0.0".
		if (version.equals("0"))
		    tvVersion.setText("读取中");
		else
		    tvVersion.setText(Integer.parseInt(version) / 256 + "." + Integer.parseInt(version) % 256);
		while (iterator.hasNext()) {
			i = iterator.next();
			listint.add(i);
		}
		// 首次加载时按通道号升序排列
		if (!firstload) {
			// Swaps whenever the outer element is smaller than the inner one, which leaves the
			// list ascending; e.g. [3, 1, 2] ends as [1, 2, 3].
			for (int k = 0; k < listint.size(); k++) {
				for (int j = 0; j < listint.size(); j++) {
					if (listint.get(k) < listint.get(j)) {
						int temp = listint.get(j);
						listint.set(j, listint.get(k));
						listint.set(k, temp);
					}
				}
			}
			firstload = true;
		}

		for (i = 0; i < listint.size(); i++) {
			String typeDesc = "";
			String realvalue = "";
			String cmValue = "";
			CHAttr item = deviceNode.getCHAttr().get(listint.get(i));
			if (item.chType == CHType.TEMPERATURE) {
				typeDesc = "温度";
				// Real-time key is chNo + 20735 + (address - 1) * 10; for address 2 and channel 3
				// that is 20748, and a stored 235 shows as "23.5℃".
				realvalue = device.getMapParms().get("" + (item.chNo + 20735 + (address - 1) * 10))
						/ 10.0 + "℃";
			    // For address 2 and channel 3 the second key is 21 + 0x3800 + 10 + 3 = 14370; it
			    // is divided by 10 only for versions of at least 284 on type 83, otherwise the raw
			    // number is shown.
			    if (Integer.parseInt(version) >= 1 * 256 + 28	// 1.28及以后：高字节主版本号，低字节次版本号
			            && deviceNode.getTypeID() >> 8 == 83)
			        cmValue = device.getMapParms()
			                .get("" + ((address - 1) * 21 + 0x3800 + 10 + item.chNo)) / 10.0 + "℃";
			    else
			        cmValue = device.getMapParms().get("" + ((address - 1) * 21 + 0x3800 + 10 + item.chNo))
			                + "℃";
			} else if (item.chType == CHType.LEAKAGE) {
				typeDesc = "剩余电流";
				realvalue = device.getMapParms().get("" + (item.chNo + 20735 + (address - 1) * 10)) + "mA";
				cmValue = device.getMapParms().get("" + ((address - 1) * 21 + 0x3800 + 10 + item.chNo))
						+ "mA";
			} else
				continue;

			String state = "";
			switch (item.chStat) {

			case NORMAL:
				state = "正常";
				break;
			case ALARM:
				state = "报警";
				break;
			case BREAK:
				if (!state.equals("报警"))
					state = "故障";
				break;
			case SHORT:
				if (!state.equals("报警"))
					state = "故障";
				break;
			
			}
			
			String[] strs = new String[5];
			strs[0] = item.chNo + "";
			strs[1] = typeDesc;
			strs[2] = realvalue;
			strs[3] = cmValue;
			strs[4] = state;
			// Existing rows are updated in place; new channels are appended to the end of the
			// layout, so later arrivals are not sorted.
			if (parmsListItems.containsKey(listint.get(i))) {
				parmsListItems.get(listint.get(i)).SetValue(strs);
			} else {
				DeviceInfoItem pItem = new DeviceInfoItem(this, null);
				pItem.SetValue(strs);
				pItem.setId(listint.get(i));
				pItem.SetEditEnabled(false);
				parmsListItems.put(listint.get(i), pItem);
				linearlayout1.addView(pItem);
			}

		}

		// 刷新界面数据
		UpdateStateText();

		// Reapplied on every render, so the position text follows any change to the node, such as
		// one made in the settings screen.
		tvInstallposition.setText(deviceNode.getPosition());
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (ActivityJumpResult.GetActivityJumpResult(requestCode)) {
        case Search:
            if (resultCode == 1) {
                // Looks the node up again by index and resets its fault; isActivityOpen is cleared
                // only on this path.
                device.FaultReset(device.getDeviceNodes().get(num).getAddress(), false);
                isActivityOpen = false;
            }
            break;
        case ParmsSet: {
            // Redraws once straight away, because the new render loop's first post reaches the
            // handler only after the thread has started.
            Render();
            // Must be cleared before the new threads start, or their loop condition fails at once
            // and they exit.
            renderExit = false;
            Thread run = new Thread() {
                public void run() {
                    while (!renderExit && thrRead == this) {
                        device.ReadNowData(address);
                        device.ReadMax(address);
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            thrRead = run;
            run.start();
            if (device != null) {
                thrRender = new ThrRender();
                thrRender.start();
            }
            isActivityOpen = false;
        }
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags need API 19; they are applied again each time focus returns, because the
        // system bars can reappear while focus is lost.
        if (hasFocus && Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if(MCFacade.Instance().GetLightHandler()!=null){
                // Every finger-down anywhere in the window sends message 0 to the shared light
                // handler, if one exists, before normal dispatch.
                MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
            }
        }
        return super.dispatchTouchEvent(event);
    }	

    // 线程刷新界面
	private class ThrRender extends Thread {
		public void run() {
			// Only posts a message; all view work happens in Render on the handler's thread.
			while (!renderExit && thrRender == this) {
				refreshInfoHandler.sendEmptyMessage(0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
