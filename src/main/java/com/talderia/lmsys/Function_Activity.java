/*
 * Shows a settings screen. When it opens, it reads system configuration values through MCFacade
 * and shows them in text fields and in on/off toggle images. Each toggle flips a cached "Y"/"N"
 * string field, updates its icon, sets the matching config attribute and saves FDMSys.xml. The OK
 * button instead stores all four text fields in one batch and reports the result in a dialog. The
 * shield button opens ShieldActivity and the exit text closes the screen, while window-focus and
 * touch hooks keep the display immersive and notify the light handler on every press.
 */
package com.talderia.lmsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.lm.FDMCTL;
import com.talderia.mcframe.MCFacade;

public class Function_Activity extends Activity{
	private ImageView buttonbat, buttonbaud, buttonprinter, buttonok, buttonautofind, buttonshield, buttonexit;
	private EditText etip, ett, eti, etid;
	/**
	 * These are cached copies of config values. The click handlers compare against batstate, baud,
	 * printer and autofind and flip them, so each one must stay in step with its stored attribute
	 * and its icon.
	 */
	private String batstate, storage, bustype, baud, protocol, printer, ip, autofind, iauto, tauto, id, lppro;
	private TextView tvExit;;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside the window does not close the screen, so the exit text is the way out.
        setFinishOnTouchOutside(false);
        // Both layouts are used with the same view ids, because every findViewById result below is
        // cast and used without a null check.
        if(((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen()) {
        	setContentView(R.layout.activity_function_td_8);
        }
        else {
        	setContentView(R.layout.activity_function);
        }
        setTitleColor(Color.BLACK);
		buttonbat = (ImageView) findViewById(R.id.buttonbat);
		buttonok = (ImageView) findViewById(R.id.buttonok);
		buttonbaud = (ImageView) findViewById(R.id.buttonbaud);
		buttonprinter = (ImageView) findViewById(R.id.buttonprinter);
		etip = (EditText) findViewById(R.id.editTextip);
		tvExit = (TextView) findViewById(R.id.textViewexit);
		buttonautofind = (ImageView) findViewById(R.id.buttonautofind);
		buttonshield = (ImageView) findViewById(R.id.buttonshield);
		eti = (EditText) findViewById(R.id.editTextiauto);
		ett = (EditText) findViewById(R.id.editTexttauto);
		etid = (EditText) findViewById(R.id.editTextid);
		// The equals calls further down dereference these strings directly, so each attribute read
		// here must return a non-null value.
		batstate = MCFacade.Instance().GetSysCfgAttr("batState","value");
		storage = 	MCFacade.Instance().GetSysCfgAttr("fullRealTimeMoniter","value");
		bustype = 	MCFacade.Instance().GetSysCfgAttr("busType","value");
		baud = 	MCFacade.Instance().GetSysCfgAttr("baud","value");
		protocol = 	MCFacade.Instance().GetSysCfgAttr("protocol","value");
		printer = 	MCFacade.Instance().GetSysCfgAttr("printer","value");
		ip = MCFacade.Instance().GetSysCfgAttr("ip","value");
		autofind = MCFacade.Instance().GetSysCfgAttr("autofind","value");
		iauto = MCFacade.Instance().GetSysCfgAttr("iauto","value");
		tauto = MCFacade.Instance().GetSysCfgAttr("tauto","value");
		id = MCFacade.Instance().GetSysCfgAttr("hostid","value");

		etip.setText(ip);
		eti.setText(iauto);
		ett.setText(tauto);
		// The literal string "NULL" stands for no host id, and in that case the field keeps
		// whatever text the layout gives it.
		if (!id.equals("NULL"))
		{
			etid.setText(id);
		}

		// Only the exact value "Y" shows the open icon. "N" or any other value shows the closed
		// one.
		if(batstate.equals("Y")){
			buttonbat.setImageDrawable(getResources().getDrawable(R.drawable.open1g));
		}else{
			buttonbat.setImageDrawable(getResources().getDrawable(R.drawable.close1g));
		}
		if(baud.equals("Y")){
			buttonbaud.setImageDrawable(getResources().getDrawable(R.drawable.open1g));
		}else{
			buttonbaud.setImageDrawable(getResources().getDrawable(R.drawable.close1g));
		}
		if(printer.equals("Y")){
			buttonprinter.setImageDrawable(getResources().getDrawable(R.drawable.open1g));
		}else{
			buttonprinter.setImageDrawable(getResources().getDrawable(R.drawable.close1g));
		}
		if(autofind.equals("Y")){
			buttonautofind.setImageDrawable(getResources().getDrawable(R.drawable.open1g));
		}else{
			buttonautofind.setImageDrawable(getResources().getDrawable(R.drawable.close1g));
		}

		// The image swaps to a pressed look on ACTION_DOWN and back on ACTION_UP. Returning false
		// leaves the event unconsumed.
		buttonshield.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.showshield1g));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.showshield1w));
					// ShieldActivity starts only on release, so a press that never produces
					// ACTION_UP opens nothing.
					Intent intent1 = new Intent();
					intent1.setClass(Function_Activity.this, ShieldActivity.class);
					startActivity(intent1);
				}
				return false;
			}
		});
		 
		 buttonok.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ok1g));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ok1w));
						// This is the success text. It is replaced with the failure text if any
						// step in the try block throws.
						String message = "设置完成,若配置了ip地址或者联动协议，请重启主机";
						try{
							// The text is stored exactly as typed, with no format check in this
							// method.
							String ip = etip.getText().toString();
							String id = etid.getText().toString();
							String i = eti.getText().toString();
							String t = ett.getText().toString();
							MCFacade.Instance().SetSysCfgAttr("ip", ip);
							MCFacade.Instance().SetSysCfgAttr("hostid", id);
							MCFacade.Instance().SetSysCfgAttr("iauto", i);
							MCFacade.Instance().SetSysCfgAttr("tauto", t);
							// The file is saved only after all four attributes are set. An
							// exception partway through skips the save, and the dialog shows the
							// failure text.
							MCFacade.Instance().SaveSysCfg("FDMSys.xml");
							MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
						}catch (Exception e){
							message = "设置失败";
						}

						// The dialog's only button has an empty handler, so pressing it just
						// dismisses the dialog.
						AlertDialog alertDialog = new AlertDialog.Builder(Function_Activity.this)
								.setTitle("提示")
								.setMessage(message)
								.setPositiveButton("确定",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.create();

						alertDialog.show();
					}
					return false;
				}
			});
		 buttonbat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try{
						// Only "N" counts as off. Any other cached value takes the else branch and
						// is turned off.
						if(batstate.equals("N")){
							batstate = "Y";
							// busType is read fresh from config here. Switching on sends "2" when
							// busType is "Y" and "0" otherwise. Switching off sends "3" or "1" in
							// the same way.
							if(MCFacade.Instance().GetSysCfgAttr("busType", "value").equals("Y")){
								((FDMCTL) MCFacade.Instance().GetCTL()).BatAndType("2");
							}else{
								((FDMCTL) MCFacade.Instance().GetCTL()).BatAndType("0");
							}MCFacade.Instance().SetSysCfgAttr("batState", "Y");
							buttonbat.setImageDrawable(getResources().getDrawable(R.drawable.open1g));
							MCFacade.Instance().SaveSysCfg("FDMSys.xml");
							MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
						}
						else{
							batstate = "N";
							if(MCFacade.Instance().GetSysCfgAttr("busType", "value").equals("Y")){
								((FDMCTL) MCFacade.Instance().GetCTL()).BatAndType("3");
							}else{
								((FDMCTL) MCFacade.Instance().GetCTL()).BatAndType("1");
							}
							MCFacade.Instance().SetSysCfgAttr("batState", "N");
							buttonbat.setImageDrawable(getResources().getDrawable(R.drawable.close1g));
							MCFacade.Instance().SaveSysCfg("FDMSys.xml");
							MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		 
		 buttonbaud.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The controller is told the new baud state before the attribute is set. Both
					// branches then fall through to the same save below.
					if(baud.equals("Y")){
						baud = "N";
						((FDMCTL)MCFacade.Instance().GetCTL()).ChangeBaud(false);

						try {
							MCFacade.Instance().SetSysCfgAttr("baud", "N");

						}catch (Exception e)
						{
							e.printStackTrace();
						}
						buttonbaud.setImageDrawable(getResources().getDrawable(R.drawable.close1g));

					}
					else{
						baud = "Y";
						((FDMCTL)MCFacade.Instance().GetCTL()).ChangeBaud(true);

						try {
							MCFacade.Instance().SetSysCfgAttr("baud", "Y");

						}catch (Exception e)
						{
							e.printStackTrace();
						}
						buttonbaud.setImageDrawable(getResources().getDrawable(R.drawable.open1g));
					}
					// The save runs even when SetSysCfgAttr threw and only printed its stack
					// trace.
					MCFacade.Instance().SaveSysCfg("FDMSys.xml");
					MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
				}
			});
		 
		 buttonprinter.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Unlike the battery and baud toggles, this one makes no controller call. It
					// only flips the field, the icon and the stored attribute.
					if(printer.equals("Y")){
						printer = "N";
						buttonprinter.setImageDrawable(getResources().getDrawable(R.drawable.close1g));

						try {
							MCFacade.Instance().SetSysCfgAttr("printer", "N");

						}catch (Exception e)
						{
							e.printStackTrace();
						}

					}
					else{
						printer = "Y";
						buttonprinter.setImageDrawable(getResources().getDrawable(R.drawable.open1g));
						try {
							MCFacade.Instance().SetSysCfgAttr("printer", "Y");

						}catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					MCFacade.Instance().SaveSysCfg("FDMSys.xml");
					MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
				}
			});
		 
		 buttonautofind.setOnClickListener(new View.OnClickListener()
		 {
			@Override
			public void onClick(View arg0) {
				// It follows the same pattern as the printer toggle: field, icon, attribute, then
				// an unconditional save.
				if(autofind.equals("Y")){
					autofind = "N";
					buttonautofind.setImageDrawable(getResources().getDrawable(R.drawable.close1g));
					try {
						MCFacade.Instance().SetSysCfgAttr("autofind", "N");

					}catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else{
					autofind = "Y";
					buttonautofind.setImageDrawable(getResources().getDrawable(R.drawable.open1g));
					try {
						MCFacade.Instance().SetSysCfgAttr("autofind","Y");

					}catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				MCFacade.Instance().SaveSysCfg("FDMSys.xml");
				MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
			}
		});
		tvExit.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View arg0) {
				// Finishing returns to whichever activity started this one.
				Function_Activity.this.finish();
			}
		});
	}
	 @Override  
     public void onWindowFocusChanged(boolean hasFocus) {  
         super.onWindowFocusChanged(hasFocus);  
         // The immersive flags are applied again each time the window regains focus, for example
         // after the alert dialog closes. SYSTEM_UI_FLAG_IMMERSIVE requires API 19, hence the
         // KITKAT check.
         if(hasFocus&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)  
         {  
             getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE  
                     | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  
                     | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  
                     | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar  
                     | View.SYSTEM_UI_FLAG_FULLSCREEN  
                     | View.SYSTEM_UI_FLAG_IMMERSIVE);  
              
         }  
     }
	 @Override
	 public boolean dispatchTouchEvent(MotionEvent ev) {
	 // Every finger-down anywhere on this screen sends message 0 to the light handler, if one is
	 // set, before normal dispatch.
	 if(ev.getAction()==MotionEvent.ACTION_DOWN){
	 if(MCFacade.Instance().GetLightHandler()!=null){
	 MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
	 }
	 }
	 // Passing the event on to super keeps the buttons and fields receiving their touches.
	 return super.dispatchTouchEvent(ev);
	 }
}
