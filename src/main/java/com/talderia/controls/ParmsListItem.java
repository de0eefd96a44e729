/*
 * A row widget for an editable parameter list. It inflates a layout of three labels, a text field
 * and a two-choice Spinner, and exposes setters and getters so a caller can fill a row from a
 * string array, toggle editing and read the values back. The row also carries a CHType and an int
 * id that the caller sets.
 */
package com.talderia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.lm.CHType;

import java.util.ArrayList;
import java.util.List;

public class ParmsListItem extends LinearLayout {
	private TextView textView1;
	private TextView textView2;
	private TextView textView3;
	private EditText editText1;
	private Spinner editText2;
	private CHType chtype;
	/**
	 * Held in this class's own field; getId and setId below override View's versions without
	 * calling super, so they never set the view's framework id.
	 */
	private int id;  
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public CHType getChtype() {
		return chtype;
	}
	public void setChtype(CHType chtype) {
		this.chtype = chtype;
	}
	public ParmsListItem(Context context) {
		super(context);
	}
	public ParmsListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.parmslistitem, this);
		textView1=(TextView)findViewById(R.id.TextView01);
		textView2=(TextView)findViewById(R.id.TextView02);
		textView3=(TextView)findViewById(R.id.TextView03);
		editText1=(EditText)findViewById(R.id.EditText01);
		editText2=(Spinner)findViewById(R.id.EditText02);
		 // The spinner always has exactly two choices, so its valid selection indexes are 0 and 1.
		 List<String> list = new ArrayList<String>();
         list.add("开启");
         list.add("关闭");
         ArrayAdapter<String> adapter=new ArrayAdapter<String>(context,  android.R.layout.simple_spinner_item,list);  
         adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         editText2.setAdapter(adapter);
	}
	/**
	 * Only the text field and the spinner are toggled; the labels are never editable.
	 */
	public void SetEditEnabled(boolean editable){
		editText1.setEnabled(editable);
		editText2.setEnabled(editable);
	}
	/**
	 * Expects exactly five entries: label 1, label 2, field text, spinner index as a decimal
	 * string, and label 3. Any other length leaves the row unchanged. A non-numeric index throws
	 * NumberFormatException after the first three values are already set.
	 */
	public void SetValue(String value[]){
		if(value.length==5){
		textView1.setText(value[0]);
		textView2.setText(value[1]);
		editText1.setText(value[2]);
		editText2.setSelection(Integer.parseInt(value[3]));
		textView3.setText(value[4]);
		}
	}
	public void SetEditText1(String value){
		editText1.setText(value);
	}
	public void SetTextView1(String value){
		textView1.setText(value);
	}
	public void SetTextView2(String value){
		textView2.setText(value);
	}
	public void SetTextView3(String value){
		textView3.setText(value);
	}
	public String getTextView2(){
		return textView2.getText().toString();
	}
	public String getEditText1(){
		return editText1.getText().toString();
	}
	public String getEditText2(){
		// Returns the text of the displayed choice, not its index.
		return editText2.getSelectedItem().toString();
	}
	public String[] getALLText(){
		// Four entries in the order label 1, label 2, field text, label 3. The spinner is left
		// out, so entry 3 here is not the index SetValue reads, and this array cannot be passed
		// back to SetValue.
		String value[]={textView1.getText().toString(),textView2.getText().toString(),editText1.getText().toString(),textView3.getText().toString()};
		return value;
	}
}
