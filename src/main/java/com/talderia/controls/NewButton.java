/*
 * Compound view pairing an image with a text label, both found in the inflated layout, with one
 * setter for each.
 */
package com.talderia.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.lmsys.R;

public class NewButton extends LinearLayout 
{
		
	private TextView text;
	private ImageView img;
	
	/**
	 * Inflates nothing, so text and img stay null here and both setters need the two-argument
	 * constructor.
	 */
	public NewButton(Context context) 
	{
		super(context);		
	}
	
	public NewButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.newbutton, this);
		
		text = (TextView)findViewById(R.id.tvText);
		img = (ImageView)findViewById(R.id.imgImg);
		
	}
	
	public void setImg(Drawable dr)
	{
		img.setImageDrawable(dr);
	}
	public void setText(String str)
	{
		text.setText(str);
	}
}
