/*
 * Row view that inflates the faultnowitem layout and shows a bus number, address and fault
 * description, with two methods that switch all three cells' backgrounds between green and white.
 */
package com.talderia.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.lmsys.R;

public class FaultNowItem extends LinearLayout {
	TextView tvBusNo, tvAddress, tvFaultDesc;

	public FaultNowItem(Context context) {
		super(context);
	}

	public FaultNowItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.faultnowitem, this);
		tvBusNo = (TextView) findViewById(R.id.TextViewbusno);
		tvAddress = (TextView) findViewById(R.id.TextViewaddress);
		tvFaultDesc = (TextView) findViewById(R.id.TextViewfaultdesc);
	}

	public void SetText(String[] strings) {
		// Arrays of any other length are ignored and the previous text stays; the order is bus
		// number, address, description.
		if (strings.length == 3) {
			tvBusNo.setText(strings[0]);
			tvAddress.setText(strings[1]);
			tvFaultDesc.setText(strings[2]);
		}
	}

	public void SetRed() {
		tvAddress.setBackgroundColor(Color.GREEN);
		tvFaultDesc.setBackgroundColor(Color.GREEN);
		tvBusNo.setBackgroundColor(Color.GREEN);
	}

	/**
	 * Restores white backgrounds, undoing SetRed.
	 */
	public void SetBlack() {
		tvAddress.setBackgroundColor(Color.WHITE);
		tvFaultDesc.setBackgroundColor(Color.WHITE);
		tvBusNo.setBackgroundColor(Color.WHITE);
	}
}
