/*
 * Builds one row per device in the device pool. Each row shows the bus number and the value stored
 * under parameter key "1539" as its button text. The exit button closes the screen. Every pool
 * device is cast to LoopCard, so the pool must hold only loop cards.
 */
package com.talderia.lmsys;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.lmsys.R;
import com.talderia.controls.ComplementCodeItem;
import com.talderia.lm.LoopCard;
import com.talderia.mcframe.MCFacade;

public class ComplementCodeActivity extends Activity {
	private LinearLayout linearlayout;
	private ImageView buttonexit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touching outside the window does not close this activity; only the exit button does.
		this.setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_complementcode);
		 linearlayout=(LinearLayout) findViewById(R.id.gridView1); 
		 for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
				 LoopCard dev = (LoopCard)  MCFacade.Instance().GetDevByList(i);
				 ComplementCodeItem cci=new  ComplementCodeItem(ComplementCodeActivity.this, null);
				 cci.SetLoopcard(dev.getBusNo());
				 cci.SetButtonText(dev.getMapParms().get("1539"));
				 linearlayout.addView(cci);
			
		}
		
		 buttonexit=(ImageView) findViewById(R.id.buttonexit);
	    buttonexit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// The image changes on press, and the activity closes on release.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.exit1));
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.exit));
					ComplementCodeActivity.this.finish();
				}
				return false;
			}
		});
	}

}
