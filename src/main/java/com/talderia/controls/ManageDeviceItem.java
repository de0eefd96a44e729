/*
 * Shows one list row from the managedeviceitem layout, with a text line and a checkbox whose
 * checked state is copied into selected. setTextViewTextAll takes a 7-element string array, parses
 * the bus, address and MAC from elements 3 to 5 unless they hold header labels, and builds the
 * displayed line; the getters return those parsed values. The type fields are only stored for
 * callers through their setters.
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

public class ManageDeviceItem extends LinearLayout
{
	private TextView tvNo;
	/**
	 * The checkbox listener keeps this in step, but setSelected changes only this field and leaves
	 * the checkbox as it is.
	 */
	private boolean selected = false ;
	private CheckBox selectcb;
	public int uiPosition;
	private int busNo;
	private int address;
	private int macAddr;
	private int typeId;
	private int typeIDTotal;
	public ManageDeviceItem(Context context)
	{
		super(context);
	}
	
	public ManageDeviceItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.managedeviceitem, this);
		
		tvNo = (TextView)findViewById(R.id.TextViewNo);	
		selectcb = (CheckBox)findViewById(R.id.checkBox1);
		selectcb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				selected = isChecked;
			}
		});

	}
	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}
	public void setTypeIDTotal(int typeIDTotal) {
		this.typeIDTotal = typeIDTotal;
	}

	public int getTypeIDTotal() {
		return typeIDTotal;
	}
	
	public boolean getSelected() 
	{
		return selected;
	}
	
	/**
	 * Overrides View.setSelected without calling super, so the view's own selected state is not
	 * changed.
	 */
	@Override
	public void setSelected(boolean bool) 
	{
		this.selected = bool;
	}
	
	/**
	 * Returns false and changes nothing unless the array has exactly 7 elements. Elements equal to
	 * the header labels are not parsed, so a header row can be shown; any other non-numeric text
	 * throws NumberFormatException.
	 */
	public boolean setTextViewTextAll(String[] str) //根据str长度设置tvNo显示项目
	{
		if(str.length == 7)
		{
			if(!str[3].equals("总线"))
				busNo = Integer.parseInt(str[3].trim());
			if(!str[4].equals("地址"))
				address = Integer.parseInt(str[4].trim());
			if(!str[5].equals("物理地址") && str[5].indexOf("非法")<0)
				macAddr = Integer.parseInt(str[5].trim());
			else
			{
				// If the marker appears after index 0, the last three characters of the trimmed
				// text are dropped and the rest is parsed; if it is at index 0, macAddr keeps its
				// old value.
				if(str[5].indexOf("非法")>0)
				    macAddr = Integer.parseInt(str[5].trim().substring(0, str[5].trim().length()-3));
			}
			// Shows elements 3, 4, 5, 1 and 2 in that order, separated by six spaces; elements 0
			// and 6 are not shown.
			tvNo.setText(str[3] + "      " + str[4] + "      " + str[5] + "      " + str[1] + "      " + str[2]);	
		}
		else 
			return false;
		return true;
	}
	public CheckBox getCheckBox()
	{
		return selectcb;
	}
	
	public String[] getTextViewStrings()//获取tvNo文本内容
	{
		// Returns the whole displayed line as a single-element array.
		String[] s = {tvNo.getText().toString()};
		return s;
	}
	
	public int getBusNo()
	{
		return busNo;
	}
	
	public int getAddress()
	{
		return address;
	}
	public int getMacAddr(){
		return macAddr;
	}
}
