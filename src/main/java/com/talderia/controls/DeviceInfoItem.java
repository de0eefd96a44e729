/*
 * Compound view that inflates a five-field row layout into itself and fills it from a string
 * array. Two of its fields can be switched between enabled and disabled together.
 */
package com.talderia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.lmsys.R;

public class DeviceInfoItem extends LinearLayout {
	private TextView textView1;
	private TextView textView2;
	private TextView textView3;
	private TextView editText1;
	private TextView editText2;

	public DeviceInfoItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.deviceinfoitem, this);
		textView1=(TextView)findViewById(R.id.TextView01);
		textView2=(TextView)findViewById(R.id.TextView02);
		textView3=(TextView)findViewById(R.id.TextView03);
		editText1=(TextView)findViewById(R.id.EditText01);
		editText2=(TextView)findViewById(R.id.EditText02);
	}
	/**
	 * Only the two edit fields change state; the three labels are always left as they are.
	 */
	public void SetEditEnabled(boolean editable){
		editText1.setEnabled(editable);
		editText2.setEnabled(editable);
	}
	/**
	 * Index order is not view order: 0 and 1 go to the first two labels, 2 and 3 to the edit
	 * fields, and 4 to the third label. An array of any other length is ignored, so the row keeps
	 * its old text.
	 */
	public void SetValue(String value[]){
		if(value.length==5){
		textView1.setText(value[0]);
		textView2.setText(value[1]);
		editText1.setText(value[2]);
		editText2.setText(value[3]);
		textView3.setText(value[4]);
		}
	}
}
