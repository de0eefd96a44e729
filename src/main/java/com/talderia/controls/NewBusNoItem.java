/*
 * Compound view inflated from busnoitem that shows a bus number beside a fault count, and turns
 * both red when the count is positive. SetTextBusNo should be called first, because SetTextFault
 * rereads the bus number text in order to restyle it.
 */
package com.talderia.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.lmsys.R;

public class NewBusNoItem extends LinearLayout 
{
    TextView tvBusNo;
    TextView tvFault;
    TextView tvTotal;
    
	public NewBusNoItem(Context context) 
	{
		super(context);		
	}
	
	public NewBusNoItem(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.busnoitem, this);
		
		tvBusNo = (TextView)findViewById(R.id.textviewbusno);
		tvFault = (TextView)findViewById(R.id.textviewfault);
	}
	
	public void SetTextBusNo(String str)
	{
		tvBusNo.setText(str);
	}
	public void SetTextFault(String str)
	{	
		// toString drops any earlier colour span, so the else branch can put the bus number back
		// as plain text.
		String busno = tvBusNo.getText().toString();		
		// The count must parse as an integer or parseInt throws; for example "3" paints both texts
		// red, while "0" or "-1" shows them in the default colour.
		if(Integer.parseInt(str)>0)
		{
	        SpannableString sss= new SpannableString(str);
	        sss.setSpan(new ForegroundColorSpan(Color.RED), 0, sss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvFault.setText(sss);
			
	        SpannableString sss2= new SpannableString(busno);
	        sss2.setSpan(new ForegroundColorSpan(Color.RED), 0, sss2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        tvBusNo.setText(sss2);
	       
		}
		else
		{
			tvFault.setText(str);
			tvBusNo.setText(busno);
		}
		
		
	}
	
}
