/*
 * Shows a form for adding a device by hand: the user picks a device type from a spinner filled
 * from the "devices" configuration and enters a bus number and an address through a separate
 * number-entry screen. On OK, the entries are checked against the devices already on that bus, a
 * PhyDevices record is saved, the device pool is refreshed, and the values go back to the caller.
 * Every touch-down anywhere on the screen also signals the light handler.
 */
package com.talderia.lmsys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.lmsys.R;
import com.talderia.lm.LoopCard;
import com.talderia.lm.entities.PhyDevices;
import com.talderia.mcframe.MCFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HandAddDeviceActivity extends Activity {
	private TextView tvAddress;
	private TextView tvBusNo;
	private ImageView buttonexit;
	private ImageView buttonok;
	private Spinner sp;
	/**
	 * Holds 0 until a save succeeds, so the exit button reports code 0 with zeroed extras.
	 */
	private int resultCode;
	private int resultAddress;
	private int resultBusNo;
	private int resultType;
	
	/**
	 * Set when a number-entry screen is launched and cleared when its result comes back, so
	 * repeated taps cannot open a second one.
	 */
	private boolean isActivityOpen = false;
	/**
	 * Maps each type description shown in the spinner to the numeric type id taken from its
	 * configuration node name.
	 */
	private Map<String,Integer> typeAndDescs = new HashMap<String, Integer>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Touching outside the window does not close the form, so it can only close through its
        // two buttons.
        setFinishOnTouchOutside(false);
		
		setContentView(R.layout.activity_hand_add_device);
		setTitleColor(Color.BLACK);
		
		buttonexit = (ImageView) findViewById(R.id.buttonexit);
		buttonok = (ImageView) findViewById(R.id.buttonok);
		sp = (Spinner) findViewById(R.id.spinner1);
		tvBusNo = (TextView) findViewById(R.id.editTextbusno);
		tvAddress = (TextView) findViewById(R.id.editTextaddress);
		
		List<String> nodes = MCFacade.Instance().GetSysCfgChilds("devices");
		List<String> types = new ArrayList<String>();
		for(int i = 0;i<nodes.size();i++){
			String type = MCFacade.Instance().GetSysCfgAttr(nodes.get(i), "desc");
			types.add(type);
			// The node name's first character is dropped and the rest is parsed, so a node whose
			// name ends in "12" maps to 12. If two nodes share a description, the map keeps the
			// later id but the spinner lists both.
			typeAndDescs.put(type,Integer.parseInt(nodes.get(i).substring(1)));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,types);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		sp.setAdapter(adapter);
		sp.setSelection(0);
		
		buttonexit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) arg0).setImageDrawable(getResources().getDrawable(R.drawable.exit1));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) arg0).setImageDrawable(getResources().getDrawable(R.drawable.exit));
					Intent intent = new Intent();
					intent.putExtra("address", resultAddress);
					intent.putExtra("busno", resultBusNo);
					intent.putExtra("type", resultType);
					setResult(resultCode, intent);
					finish();
				}
				return false;
			}
		});
		
		buttonok.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) arg0).setImageDrawable(getResources().getDrawable(R.drawable.ok1));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) arg0).setImageDrawable(getResources().getDrawable(R.drawable.ok));
					//保存
					if(tvAddress.getText().toString().equals("") || tvBusNo.getText().toString().equals("")){
						// If either field is empty, nothing is saved and the form stays open.
						return false;
					}
					int busno = Integer.parseInt(tvBusNo.getText().toString());
					int address = Integer.parseInt(tvAddress.getText().toString());
					//判断设备是否存在
					LoopCard lp = (LoopCard)MCFacade.Instance().GetDevice(busno, busno);
					// A non-null entry at this address means the slot is already taken, so the
					// save is refused.
					if(lp.getDeviceNodes().get(address) != null){
						Toast.makeText(getApplicationContext(), "已存在设备", Toast.LENGTH_SHORT).show();
						//已存在
						return false;
					}
					PhyDevices p = new PhyDevices();
					p.Address = address;
					p.BusNo = busno;
					// For example, bus 2 and address 15 give 100002015.
					p.MacAddr = 100000000 + busno * 1000 + address;	// 手动添加的设备无物理地址：按总线和地址编一个，不与扫描的8位物理地址重复
					// The configured id goes into the upper bits, so type 12 is stored as 3072;
					// this shifted value is also what the caller receives as "type".
					p.TypeId = typeAndDescs.get(sp.getSelectedItem().toString()) << 8;
					p.Position = "";
					p.SaveDevice();
					// The refresh comes after SaveDevice, so it runs once the new record has been
					// saved.
					MCFacade.Instance().RefreshDevPool();
					Toast.makeText(getApplicationContext(), "保存完成", Toast.LENGTH_SHORT).show();
					resultCode = 1;
					resultAddress = address;
					resultBusNo = busno;
					resultType = p.TypeId;
					
					Intent intent = new Intent();
					intent.putExtra("address", resultAddress);
					intent.putExtra("busno", resultBusNo);
					intent.putExtra("type", resultType);
					intent.putExtra("mac", p.MacAddr);
					setResult(resultCode, intent);
					finish();
				}
				return false;
			}
		});
		
		tvBusNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isActivityOpen){
					return ;
				}
				isActivityOpen = true;

				Intent intent1 = new Intent();
				intent1.setClass(HandAddDeviceActivity.this, NumbersActivity.class);
				// The "C" added here is the trailing character that onActivityResult strips off
				// the returned text.
				intent1.putExtra("text",tvBusNo.getText().toString()+"C");
				intent1.putExtra("temp","tvBusNo");
				startActivityForResult(intent1,ActivityJumpResult.ParmsSet.getValue());
			}
		});
		tvAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isActivityOpen){
					return ;
				}
				isActivityOpen = true;

				Intent intent1 = new Intent();
				intent1.setClass(HandAddDeviceActivity.this, NumbersActivity.class);
				intent1.putExtra("text",tvAddress.getText().toString()+"C");
				intent1.putExtra("temp","tvAddress");
				startActivityForResult(intent1,ActivityJumpResult.ParmsSet.getValue());
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only ParmsSet results are handled; the returned code decides the field, with 5 filling
		// the bus number and 6 filling the address.
		switch (ActivityJumpResult.GetActivityJumpResult(requestCode)) {
			case ParmsSet:
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						String text = bundle.getString("text");
						if (resultCode == 5) {
							// Drops the last character of the returned text, matching the suffix
							// added when the screen was launched.
							tvBusNo.setText(text.substring(0, text.length() - 1));
						} else if (resultCode == 6) {
							tvAddress.setText(text.substring(0, text.length() - 1));
						}
					}
				}
				// Cleared even when no data came back, so a cancelled entry screen does not block
				// later taps.
				isActivityOpen = false;
				break;
			default:
				break;
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive mode is reapplied on each focus gain, because the system can show the bars
		// again after a dialog or another window takes focus.
		if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE);

		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only touch-down events send the empty message 0, and this happens before normal
		// dispatch, so it still fires when a child view consumes the touch.
		if(ev.getAction()==MotionEvent.ACTION_DOWN){
			if(MCFacade.Instance().GetLightHandler()!=null){
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
