/*
 * Compound view that inflates the busnobutton layout into itself and exposes a single text field,
 * letting callers set, read and recolour the number it shows.
 */
package com.talderia.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.lmsys.R;

public class NewBusNoButton extends LinearLayout 
{
		
	private TextView tvNum;
	public NewBusNoButton(Context context) 
	{
		super(context);		
	}
	
	/**
	 * Only this constructor, used when inflating from XML, inflates the layout and binds tvNum,
	 * which every method below relies on.
	 */
	public NewBusNoButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.busnobutton, this);
		
		tvNum =  (TextView)findViewById(R.id.TextViewnum);
		
	}
	
	public void SetTextNum(String str)
	{
		tvNum.setText(str);
	}
	
	public void SetTextNumRed()
	{
		tvNum.setTextColor(Color.RED);
	}
	
	public void SetTextNumWhite()
	{
		tvNum.setTextColor(Color.WHITE);
	}
	
	public String GetTextNum()
	{
		return tvNum.getText().toString();
	}
}
