/*
 * Shows a checked table row for each device passed in the intent, then sets or clears flag bit
 * 0x100 on the chosen devices, bus by bus. It does this in three places: the loop card's parameter
 * list, the stored device record and the in-memory node. The exit button returns result code 0,
 * and the ok button only swaps its image.
 */
package com.talderia.lmsys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.lmsys.R;
import com.talderia.controls.ManageDeviceItem;
import com.talderia.lm.DeviceNode;
import com.talderia.lm.LoopCard;
import com.talderia.lm.entities.PhyDevices;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.support.Algorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchSettingActivity extends Activity {
	private ManageDeviceItem title;
	private List<ManageDeviceItem> itemlist=new ArrayList<ManageDeviceItem>();
	private ImageView buttonok;
	private ImageView buttonexit;
	private Button buttonalarmon;
	private Button buttonalarmoff;
	private LinearLayout linearLayout;
	private String no;
	private String type;
	private String desc;
	private String busNo;
	private String address;
	private String position;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_batch_setting);
		this.setTitleColor(Color.BLACK);
		String[] titleStrings={"编号","型号","功能描述","总线","地址","物理地址","安装位置"};
		title=(ManageDeviceItem) findViewById(R.id.managedevicetitle);
		title.setTextViewTextAll(titleStrings);
		buttonok=(ImageView) findViewById(R.id.buttonok);
		buttonexit=(ImageView) findViewById(R.id.buttonexit);
		buttonalarmon=(Button) findViewById(R.id.buttonalarmon);
		buttonalarmoff=(Button) findViewById(R.id.buttonalarmoff);
		linearLayout=(LinearLayout) findViewById(R.id.linearlayout1);
		
		// Rows are read from indexed extras such as "No1" and "type1". The loop runs i from 1 to
		// count-1, so a count of 4 yields rows 1, 2 and 3.
		int count=this.getIntent().getIntExtra("count", 0);
		if(count>0){
			for (int i = 1; i < count; i++) {
				no=this.getIntent().getStringExtra("No"+i);
				type=this.getIntent().getStringExtra("type"+i);
				desc=this.getIntent().getStringExtra("desc"+i);
				busNo=this.getIntent().getStringExtra("busno"+i);
				address=this.getIntent().getStringExtra("address"+i);
				position=this.getIntent().getStringExtra("position"+i);
				
				ManageDeviceItem item= new ManageDeviceItem(BatchSettingActivity.this, null);
				// Every row starts selected, so the buttons act on all rows unless the user
				// unchecks some.
				item.getCheckBox().setChecked(true);
				String[] itemStrings={no,type,desc,busNo,address,this.getIntent().getStringExtra("mac"+i),position};
				item.setTextViewTextAll(itemStrings);
				linearLayout.addView(item);
				itemlist.add(item);
			}
		}
		buttonexit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Swaps to the pressed image on ACTION_DOWN and acts on ACTION_UP. Returning false
				// leaves the event unconsumed.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.exit1));
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.exit));
					Intent intent=new Intent();
					BatchSettingActivity.this.setResult(0, intent);
					BatchSettingActivity.this.finish();
				}
				return false;
			}
		});
		buttonok.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.ok1));
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.ok));
				}
				return false;
			}
		});
		// For each bus from 1 to the configured busAmount, builds one hex entry per address from 1
		// to 200 and sets bit 0x100 on the selected ones. For example, type 0x23 becomes 0x123. It
		// then passes the whole 200-entry list to CloseAlarm.
		buttonalarmoff.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(itemlist.size()>0){
					for (int i = 1; i <= Integer.parseInt(MCFacade.Instance().GetSysCfgAttr("busAmount", "value")); i++) {
						Device dev=MCFacade.Instance().GetDevice(i, i);
						int j=0;
						List<String> listValue=new ArrayList<String>();
						Map<Integer, DeviceNode> nodes=new HashMap<Integer, DeviceNode>();	// 节点按界面位置存放，按地址取
						for (DeviceNode node : ((LoopCard) dev).getDeviceNodes().values()) nodes.put(node.getAddress(), node);
						// Slot address-1 holds the node's type ID, or "0" where no node has that
						// address.
						for (j= 1; j < 201; j++) {
							
							if(nodes.get(j)!=null){
								listValue.add(Algorithm.WordToHexString(nodes.get(j).getTypeID()));
							}else{
								listValue.add("0");
							}
						}
						for (j = 0; j < itemlist.size(); j++) {
							int busno=itemlist.get(j).getBusNo();
							int address=itemlist.get(j).getAddress();
							if(busno==dev.getBusNo()&&itemlist.get(j).getSelected()){
								// The entry is parsed back as hex, ORed with 0x100 and re-encoded.
								// Addresses must be in 1..200 or set throws.
								listValue.set(address-1, Algorithm.WordToHexString(Integer.parseInt(listValue.get(address-1),16)|0x100));
								if(nodes.get(address)!=null){	// 只保存、标记选中的设备
									PhyDevices pd=new PhyDevices();
									pd.setBusNo(nodes.get(address).getBusNo());
									pd.setAddress(nodes.get(address).getAddress());
									pd.setMacAddr(nodes.get(address).getMacAddr());
									pd.setTypeId(nodes.get(address).getTypeID()|0x100);
									pd.setPosition(nodes.get(address).getPosition());
									pd.UpdateDevice();
									nodes.get(address).setTypeID(nodes.get(address).getTypeID()|0x100);
								}
							}
						}
						((LoopCard) dev).CloseAlarm(listValue, 0, true);
					}
				}
			}
		});
		// Mirrors the handler above but clears bit 0x100 with &~0x100. For example, 0x123 becomes
		// 0x23. It also sends the full list for every bus.
		buttonalarmon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			if(itemlist.size()>0){
					for (int i = 1; i <= Integer.parseInt(MCFacade.Instance().GetSysCfgAttr("busAmount", "value")); i++) {
						Device dev=MCFacade.Instance().GetDevice(i, i);
						int j=0;
						List<String> listValue=new ArrayList<String>();
						Map<Integer, DeviceNode> nodes=new HashMap<Integer, DeviceNode>();	// 节点按界面位置存放，按地址取
						for (DeviceNode node : ((LoopCard) dev).getDeviceNodes().values()) nodes.put(node.getAddress(), node);
						for (j = 1; j < 201; j++) {
							if(nodes.get(j)!=null){
								listValue.add(Algorithm.WordToHexString(nodes.get(j).getTypeID()));
							}else{
								listValue.add("0");
							}
							
						}
						for (j = 0; j < itemlist.size(); j++) {
							int busno=itemlist.get(j).getBusNo();
							int address=itemlist.get(j).getAddress();
							if(busno==dev.getBusNo()&&itemlist.get(j).getSelected()){
								listValue.set(address-1, Algorithm.WordToHexString(Integer.parseInt(listValue.get(address-1),16)&~0x100));
								if(nodes.get(address)!=null){	// 只保存、标记选中的设备
									PhyDevices pd=new PhyDevices();
									pd.setBusNo(nodes.get(address).getBusNo());
									pd.setAddress(nodes.get(address).getAddress());
									pd.setMacAddr(nodes.get(address).getMacAddr());
									pd.setTypeId(nodes.get(address).getTypeID()&~0x100);
									pd.setPosition(nodes.get(address).getPosition());
									pd.UpdateDevice();
									nodes.get(address).setTypeID(nodes.get(address).getTypeID()&~0x100);
									nodes.get(address).setTypeID(nodes.get(address).getTypeID()&~0x100);
								}
							}
						}
						((LoopCard) dev).CloseAlarm(listValue, 0, true);
					}
				}
			}
		});
	}
}
