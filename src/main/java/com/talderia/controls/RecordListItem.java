/*
 * Custom list row that inflates a fixed layout of eight text fields and a checkbox. It fills the
 * texts from an eight-element string array and mirrors the checkbox state into a selected flag
 * that callers read through getSelected.
 */
package com.talderia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.lmsys.R;

public class RecordListItem extends LinearLayout {
	private TextView tvFaultDesc;
	private TextView tvhappenedtime;
	private TextView tvType;
	private TextView tvFunction;
	private TextView tvZongxian;
	private TextView tvAddress;
	private TextView tvInstallPosition;
	private TextView tvFaultData;
	private CheckBox selectcb;
	/**
	 * Kept in step with the checkbox by the listener set in the two-argument constructor, and
	 * starts false.
	 */
	private boolean selected=false;
	
	public boolean getSelected(){
		return selected;
	}
	/**
	 * Replaces View.setSelected without calling super, so only this flag changes, while the
	 * checkbox and the view's own selected state stay as they are.
	 */
	public void setSelected(boolean selected){
		this.selected=selected;
	}
	/**
	 * Inflates nothing, so every view field stays null: getCheckBox returns null and
	 * setTextViewTextAll throws on an eight-element array.
	 */
	public RecordListItem(Context context) {
		super(context);
	}
	public RecordListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.recordlistitem, this);
		tvFaultDesc=(TextView)findViewById(R.id.TextViewfaultdesc);
		tvType=(TextView)findViewById(R.id.TextViewtype);
		tvFunction=(TextView)findViewById(R.id.TextViewfunction);
		tvZongxian=(TextView)findViewById(R.id.TextViewzongxian);
		tvAddress=(TextView)findViewById(R.id.TextViewaddress);
		tvInstallPosition=(TextView)findViewById(R.id.TextViewinstallposition);
		tvFaultData=(TextView)findViewById(R.id.TextViewfaultdata);
		tvhappenedtime=(TextView)findViewById(R.id.TextViewhappenedtime);
		selectcb=(CheckBox)findViewById(R.id.checkBox1);
		selectcb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					selected=true;
				}
				else{
					selected=false;
				}
			}
		});
	}
	
	/**
	 * Needs exactly eight values, copied in array order to zongxian, address, function, install
	 * position, type, fault description, fault data and happened time; any other length leaves all
	 * texts unchanged and returns false.
	 */
	public boolean setTextViewTextAll(String value[]){
		boolean b=true;
		if(value.length==8){
		 tvZongxian.setText(value[0]);
		 tvAddress.setText(value[1]);
		 tvFunction.setText(value[2]);
		 tvInstallPosition.setText(value[3]);
		 tvType.setText(value[4]);
		 tvFaultDesc.setText(value[5]);
		 tvFaultData.setText(value[6]);
		 tvhappenedtime.setText(value[7]);
		}
		else{b=false;}
		return b;
	}
	public CheckBox getCheckBox(){
		return selectcb;
	}
}
