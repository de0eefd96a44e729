/*
 * A pager bar widget. It inflates a layout with first, previous, next, last and jump image
 * buttons, a page-number field and two total labels, and tracks the current page against a page
 * count derived from a record count at ten records per page. NewPageSetup must run first:
 * pagetotal starts at 0, and every button ignores a release while it is 0. Each button swaps its
 * image on press and release. On release it updates pagenow, shows it in the field and calls
 * Refresh(pagenow, pagetotal) on the hosting Context, which must implement IRefresh or the cast
 * throws.
 */
package com.talderia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.lmsys.R;

public class NewPage extends LinearLayout {

	private EditText editTextPageNow;
	private ImageView buttonfirst,buttonbefore,buttonnext,buttonlast,buttonjump;
	private TextView textViewtotalrecords,textViewtotalpage;
	/**
	 * pagetotal stays 0 until NewPageSetup runs; after that pagenow stays within 1..pagetotal.
	 */
	private int pagetotal=0, pagenow,recordsperpage,recordstotal;
	/**
	 * The host context, cast to IRefresh on every page change and also used to show toasts.
	 */
	Context con;
	
	public int getPagetotal() {
		return pagetotal;
	}

	public int getPagenow() {
		return pagenow;
	}

	public int getRecordsperpage() {
		return recordsperpage;
	}
	public int getRecordstotal() {
		return recordstotal;
	}


	public NewPage(Context context) {
		super(context);
	}

	/**
	 * Inflating with this as root attaches the layout's children directly to this view, so the
	 * findViewById calls below resolve them from here.
	 */
	public NewPage(final Context context, AttributeSet attrs) {
		super(context, attrs);
		 con=context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.newpage, this);
		editTextPageNow=(EditText)findViewById(R.id.editTextpagenow);
		buttonfirst=(ImageView)findViewById(R.id.buttonfirst);
		buttonbefore=(ImageView)findViewById(R.id.buttonbefore);
		buttonnext=(ImageView)findViewById(R.id.buttonnext);
		buttonlast=(ImageView)findViewById(R.id.buttonlast);
		buttonjump=(ImageView)findViewById(R.id.buttonjump);
		textViewtotalrecords=(TextView)findViewById(R.id.textViewtotalrecords);
		textViewtotalpage=(TextView)findViewById(R.id.textViewtotalpage);
		
		buttonfirst.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event) {
				// A press shows the highlighted image; a release restores the normal image and
				// performs the navigation.
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
				((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.head1g));			
				}
		        else if(event.getAction()==MotionEvent.ACTION_UP)
		        {
		        ((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.head1w));
	             if(pagetotal!=0)
	             {
				pagenow=1;
				editTextPageNow.setText(pagenow+"");
				((IRefresh)con).Refresh(pagenow, pagetotal);
	             }
		        }
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still sees it.
				return false;
			}} );
		buttonbefore.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
				((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.back1g));
				}
		        else if(event.getAction()==MotionEvent.ACTION_UP)
		        {			
		        ((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.back1w));
			    // Stops at page 1; the pagetotal check keeps the button inert before setup.
			    if(pagenow!=1&&pagetotal!=0)
	             {
	            	 pagenow=pagenow-1;
	 				editTextPageNow.setText(pagenow+"");
	 				((IRefresh)con).Refresh(pagenow, pagetotal);
					
				}}	
				return false;
			}} );
		buttonnext.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
				((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.next1g));
				}
		        else if(event.getAction()==MotionEvent.ACTION_UP)
		        {
		        	((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.next1w));
			          // At page 3 of 3 nothing happens; at 2 of 3 it moves to 3.
			          if(pagenow<pagetotal&&pagetotal!=0)
				        {
			        	     pagenow=pagenow+1;						
		                     editTextPageNow.setText(pagenow+"");
		                     ((IRefresh)con).Refresh(pagenow, pagetotal);
				        }
		         }		
				return false;
			}} );
		buttonlast.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
				((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.last1g));
				}
		        else if(event.getAction()==MotionEvent.ACTION_UP)
		        {
		        ((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.last1w));
	             if(pagetotal!=0)
	              {
				// With 25 records pagetotal is 3, so this jumps straight to page 3.
				pagenow=pagetotal;
				editTextPageNow.setText(pagenow+"");
				((IRefresh)con).Refresh(pagenow, pagetotal);
		           }
		        }
				return false;
			}} );
		buttonjump.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event){
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
				((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.jump1g));
				}
		        else if(event.getAction()==MotionEvent.ACTION_UP)
		        {
		        ((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.jump1w));
		        // Blank input, or no pages yet, means the release only restores the image.
		        if(!editTextPageNow.getText().toString().trim().isEmpty()&&pagetotal!=0){
		            // Accepts only positive decimal integers with no sign or leading zero, so "7"
		            // passes but "07", "0" and "-2" fail. The match runs on the untrimmed text, so
		            // surrounding spaces also fail.
		            String ph="^[1-9]\\d*$";    
		        if(editTextPageNow.getText().toString().matches(ph))
			        {
		        	  try{
		        	      // A number above the page count shows a toast instead of moving, and the
		        	      // field keeps the typed value.
		        	      if(Integer.parseInt(editTextPageNow.getText().toString())<=pagetotal){
			        	pagenow=Integer.parseInt(editTextPageNow.getText().toString());
			        	((IRefresh)con).Refresh(pagenow,pagetotal);}
		        	       else{ Toast.makeText(con.getApplicationContext(),"超出总页数",Toast.LENGTH_SHORT).show();}
		        	  }
		        	  catch(NumberFormatException e){
		        	      // too many digits for an int: certainly beyond the page count
		        	      Toast.makeText(con.getApplicationContext(),"超出总页数",Toast.LENGTH_SHORT).show();
		        	  }
			        }
			     else
			         {Toast.makeText(con.getApplicationContext(), "输入错误", Toast.LENGTH_SHORT).show();}
		              } 
		        }
				return false;
			}} );
	}
	
	/**
	 * Resets to page 1 and gets the page count by ceiling division at ten per page: 25 gives 3, 30
	 * gives 3, and 0 gives 0, which leaves all buttons inert while the field still shows 1. It
	 * does not call Refresh, so the host loads the first page itself.
	 */
	public void NewPageSetup(int size){
		this.recordstotal=size;
		textViewtotalrecords.setText(size+"");
		pagenow=1;
		editTextPageNow.setText(pagenow+"");
		if(size%10==0)
		{
			pagetotal=size/10;
			textViewtotalpage.setText(pagetotal+"");
		}
		else
		{
			pagetotal=size/10+1;
			textViewtotalpage.setText(pagetotal+"");
		}
	}
	
}
