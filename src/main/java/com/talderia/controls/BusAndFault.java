/*
 * Compound row view that inflates the busandfault layout and shows a bus label with alarm, fault
 * and total figures in four TextViews. SetTextFault and SetTextAlarm write their own count and
 * recolor every cell red when it is above zero, black otherwise, reading the label and other cells
 * back from the views. The label text, the stored total string and the integer bus number are
 * separate state, so callers set the label and total before recoloring.
 */
package com.talderia.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.lmsys.R;

public class BusAndFault extends LinearLayout 
{
	private TextView tvBusNo, tvAlarm, tvFault, tvTotal;
	private Context context;
	/**
	 * Numeric bus number kept apart from the label text; only SetBusNo(int) writes it and only
	 * GetBusNo reads it.
	 */
	private int busNo;
	/**
	 * Text written into one cell on every recolor; it stays "0" until SetTotal is called.
	 */
	private String total = "0";
	/**
	 * Does not inflate the layout, so the four TextView fields stay null and any setter called on
	 * a view built this way throws NullPointerException.
	 */
	public BusAndFault(Context context) {
		super(context);	
	}	
	public BusAndFault(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Inflation has to come before the findViewById calls, because the child views exist only
		// once the layout is attached to this view.
		LayoutInflater li = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.busandfault, this);
		this.context  = context;
		tvBusNo = (TextView)findViewById(R.id.TextViewbusno);
		tvAlarm = (TextView)findViewById(R.id.TextViewalarm);
		tvFault = (TextView)findViewById(R.id.TextViewfault);
		tvTotal = (TextView)findViewById(R.id.TextViewtotal);		
	}
	
	/**
	 * Changes only the visible label; both recolor methods read it back, so set it first or the
	 * recolored label shows the old text.
	 */
	public void SetBusNo(String text)
	{
		tvBusNo.setText(text);
	}
	public void SetBusNo(int busno)
	{
		this.busNo  = busno;
	}
	public void SetTotal(String total){
		this.total = total;
	}
	/**
	 * Accepts "-" or a decimal integer; other text makes Integer.parseInt throw
	 * NumberFormatException. For "3" all four cells go red; for "0" with the alarm cell showing
	 * "2" nothing changes, so red from SetTextAlarm stays; for "0" with the alarm cell at "0" or
	 * "-" all cells go black.
	 */
	public void SetTextFault(String fault)//有故障时，所有的标记为红色
	{
		// Read before any setText so the label keeps its text and only its color is replaced.
		String busno = tvBusNo.getText().toString();
		if(!fault.equals("-"))
		{
			
			if(Integer.parseInt(fault)>0)
			{
				SpannableString sss = new SpannableString(total);  
                sss.setSpan(new ForegroundColorSpan(Color.RED), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
                tvFault.setText(sss);
                
                sss = new SpannableString(busno);  
                sss.setSpan(new ForegroundColorSpan(Color.RED), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
                tvBusNo.setText(sss);
                
                sss = new SpannableString(fault);  
                sss.setSpan(new ForegroundColorSpan(Color.RED), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
                tvTotal.setText(sss);
                
                // The alarm text is copied from the view so its value survives and only its color
                // changes.
                sss = new SpannableString(tvAlarm.getText().toString());  
                sss.setSpan(new ForegroundColorSpan(Color.RED), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
                tvAlarm.setText(sss);
			}
			else
			{
				// With no faults, black is applied only when the alarm cell holds "-" or zero, so
				// an active alarm keeps the row red.
				if(!tvAlarm.getText().toString().equals("-"))
				{
					if(Integer.parseInt(tvAlarm.getText().toString())==0)
					{
						SpannableString sss = new SpannableString(total);  
		                sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
		                tvFault.setText(sss);
		                
		                sss = new SpannableString(busno);  
		                sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
		                tvBusNo.setText(sss);
		                
		                sss = new SpannableString(fault);  
		                sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
		                tvTotal.setText(sss);
		                
		                sss = new SpannableString(tvAlarm.getText().toString());  
		                sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
		                tvAlarm.setText(sss);
					}
				}
				else
				{
					// The alarm cell shows "-", so no alarm is pending and the row goes black.
					SpannableString sss = new SpannableString(total);  
	                sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
	                tvFault.setText(sss);
	                
	                sss = new SpannableString(busno);  
	                sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
	                tvBusNo.setText(sss);
	                
	                sss = new SpannableString(fault);  
	                sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
	                tvTotal.setText(sss);
	                
	                sss = new SpannableString(tvAlarm.getText().toString());  
	                sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
	                tvAlarm.setText("-");
				}
			}
		}
		else
		{
			// A "-" fault value skips parsing and turns every cell black whatever the alarm cell
			// shows, so a red alarm of "2" becomes black.
			SpannableString sss = new SpannableString(total);  
            sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
            tvFault.setText(sss);
            
            sss = new SpannableString(busno);  
            sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
            tvBusNo.setText(sss);
            
            sss = new SpannableString(fault);  
            sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
            tvTotal.setText(sss);
            
            sss = new SpannableString(tvAlarm.getText().toString());  
            sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
            tvAlarm.setText(sss);
		}
	}
	/**
	 * Works like SetTextFault for the alarm cell but never consults the fault cell: a zero or "-"
	 * alarm turns every cell black even while a fault count is red. Text other than "-" or a
	 * decimal integer throws NumberFormatException.
	 */
	public void SetTextAlarm(String alarm)//有报警时，所有的标记为红色
	{
		String busno = tvBusNo.getText().toString();
		if(!alarm.equals("-"))
		{
			
			if(Integer.parseInt(alarm)>0)
			{
				SpannableString sss = new SpannableString(total);  
                sss.setSpan(new ForegroundColorSpan(Color.RED), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
                tvFault.setText(sss);
                
                sss = new SpannableString(busno);  
                sss.setSpan(new ForegroundColorSpan(Color.RED), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
                tvBusNo.setText(sss);
                
                // The total cell's current text is reused so this call changes only its color.
                sss = new SpannableString(tvTotal.getText().toString());  
                sss.setSpan(new ForegroundColorSpan(Color.RED), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
                tvTotal.setText(sss);
                
                sss = new SpannableString(alarm);  
                sss.setSpan(new ForegroundColorSpan(Color.RED), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
                tvAlarm.setText(sss);

			}
			else
			{
					SpannableString sss = new SpannableString(total);  
	                sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
	                tvFault.setText(sss);
	                
	                sss = new SpannableString(busno);  
	                sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
	                tvBusNo.setText(sss);
	                
	                sss = new SpannableString(tvTotal.getText().toString());  
	                sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
	                tvTotal.setText(sss);
	                
	                sss = new SpannableString(alarm);  
	                sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
	                tvAlarm.setText(sss);
			}
		}
		else
		{
			SpannableString sss = new SpannableString(total);  
            sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
            tvFault.setText(sss);
            
            sss = new SpannableString(busno);  
            sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
            tvBusNo.setText(sss);
            
            sss = new SpannableString(tvTotal.getText().toString());  
            sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
            tvTotal.setText(sss);
            
            sss = new SpannableString(alarm);  
            sss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
            tvAlarm.setText(sss);
		}
	}
	/**
	 * Returns 0 until SetBusNo(int) is called and never reflects the label text.
	 */
	public int GetBusNo()
	{
		return this.busNo;
	}
}
