/*
 * Runs a progress dialog that waits for the device to finish an operation and reports back whether
 * it succeeded. With a nonzero address, onCreate resets the loop card for the given bus through an
 * LoopCardInter callback object. It then starts ThrSetTypeFinish, which polls one acknowledgement
 * bit in the device parameter map every 500 ms. With address 0, ThrGetFinished instead polls
 * MCFacade until it reports finished. Both threads share the isFinish/isError flags with
 * main-thread handlers, which animate the status text and reveal the OK button; the button returns
 * result 1 only when isok was set.
 */
package com.talderia.lmsys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.lm.LoopCard;
import com.talderia.mcframe.ILoopCardInteraction;
import com.talderia.mcframe.MCEvent;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.RecvResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SaveMessageActivity extends Activity {
	/**
	 * isFinish and isError are written by the polling threads and read by the handlers on the main
	 * thread; either one ends the poll loop.
	 */
	private boolean isFinish;
	private boolean isStop;
	private boolean isok;
	/**
	 * An address of 0, the default when the extra is absent, selects the save-wait path instead of
	 * the acknowledgement poll.
	 */
	private int address;
	private Device dev;
	/**
	 * Chooses the status text set while polling acknowledgements: 1 uses handlerUpdateText3, 2
	 * uses handlerUpdateText4, and any other value uses handlerUpdateText2.
	 */
	private int isreset;
	private boolean isError;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog cannot be dismissed by tapping outside it, so the OK button is the way out.
		setFinishOnTouchOutside(false);
		setTitleColor(Color.BLACK);
		setContentView(R.layout.activity_save_message);
		address=getIntent().getIntExtra("address",0);
		busno=getIntent().getIntExtra("busno",0);
		isreset=getIntent().getIntExtra("isreset",0);
		tvMessage=(TextView)findViewById(R.id.textViewmessage);
		buttonok=(ImageView)findViewById(R.id.buttonexit);
		// Kept hidden until a handler reaches a finished or failed state.
		buttonok.setVisibility(View.INVISIBLE);
		buttonok.setOnTouchListener(new View.OnTouchListener() {  
            @Override  
            public boolean onTouch(View v, MotionEvent event) {  
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                	((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ok1));
                }else if(event.getAction()==MotionEvent.ACTION_UP){
                	 ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ok));
                	 // The result is sent on release; pressing only swaps the image.
                	 Intent intent=new Intent();
                	 // isok is set only by handlerUpdateText2, so reset, close-door and save runs
                	 // all return result 0.
                	 if(isok){
                		 setResult(1, intent);  
                	 }else{
                		 setResult(0, intent);
                	 }
                	 finish();
                }
                return false;  
            }  
        });
		if(address!=0){
			dev=MCFacade.Instance().GetDevice(MainActivity.basebusNo, MainActivity.basebusNo);
			List<Integer> loopCardNo = new ArrayList<Integer>();
			loopCardNo.add(busno);
			// Resets only the card whose number came in the busno extra, with LoopCardInter
			// handling the frame exchange.
			MCFacade.Instance().GetLoopCardInterHost().Reset(loopCardNo, new LoopCardInter(),300000,666);
			MCFacade.Instance().GetLoopCardInterHost().Exec();
			Thread thrSetTypeFinish=new ThrSetTypeFinish();
			thrSetTypeFinish.start();
		}else{
			Thread thrGetFinished=new ThrGetFinished();
			thrGetFinished.start();
		}
	}
	public Handler handlerReceiveData=new Handler(){
		public void handleMessage(Message msg){
			MCEvent me=(MCEvent)msg.obj;
			ReceiveData(me);
		}
	};
	public void ReceiveData(MCEvent me){  
		
	}
	private class ThrSetTypeFinish extends Thread {
		@Override
		public void run() {
			Message msg = new Message();
			// Each parameter register holds 16 flags. Address n maps to bit (n-1)%16 of register
			// 1280+(n-1)/16. For example, 35 gives addr 2 and index 3, so bit 2 (mask 4) of key
			// "1282". An address of 32 gives index 0, which the branch below maps to bit 15 of
			// "1281".
			int addr=address/16;
			int index=address%16;
			int count=0;
			while (!isFinish && !isError) {
			if(index==0){
				// 32768 is bit 15, the last flag of the previous register.
				if ((dev.getMapParms().get((addr+1280-1)+"") & 32768)!=0) {
					// Clearing the whole register once the flag is seen also drops any other flags
					// it held.
					dev.getMapParms().put((addr+1280-1)+"", 0);
					isFinish = true;
				}
			}else{
				// Subtraction binds tighter than shift, so the mask is 1<<(index-1).
				if((dev.getMapParms().get((addr+1280)+"") & 1<<index-1)!=0){
					dev.getMapParms().put((addr+1280)+"", 0);
					isFinish = true;
				}
			}
				Log.i("ack", " addr"+addr+" address" +address+"data "+dev.getMapParms().get((addr+1280)+"") + " isfinish = "+isFinish);
				count++;
				// This local count is separate from the field count. Thirty polls at 500 ms give
				// about 15 seconds before the run is marked failed.
				if(count==30){
					isError=true;
				}
				// The text is refreshed on every poll, including the one that sets isFinish or
				// isError, so the final state is always displayed.
				if(isreset==1){
				handlerUpdateText3.sendEmptyMessage(0);}
				else if(isreset==2){
					handlerUpdateText4.sendEmptyMessage(0);
				}
				else{
					handlerUpdateText2.sendEmptyMessage(0);
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}
	private TextView tvMessage;
	private ImageView buttonok;
	private int busno;
	private Handler handlerUpdateText2 = new Handler() {

		public void handleMessage(Message msg) {
			if (isFinish) {
				isFinish = true;
				isok=true;
				tvMessage.setText("修改完成");
				buttonok.setVisibility(View.VISIBLE);
	         }else if (isError) {
			    tvMessage.setText("修改失败");
			    buttonok.setVisibility(View.VISIBLE);
			} else {
				// Cycles through one to five dots. The field count wraps from 5 back to 1 after
				// each update.
				if (count == 1) {
					tvMessage.setText("修改中.");
				} else if (count == 2) {
					tvMessage.setText("修改中..");
				} else if (count == 3) {
					tvMessage.setText("修改中...");
				} else if (count == 4) {
					tvMessage.setText("修改中....");
				} else if (count == 5) {
					tvMessage.setText("修改中.....");
				}
				count++;
				if (count > 5) {
					count = 1;
				}
			}
		}
	};
	private Handler handlerUpdateText3 = new Handler() {

		public void handleMessage(Message msg) {
			if (isFinish) {
				isFinish = true;
				tvMessage.setText("复位完成");
				buttonok.setVisibility(View.VISIBLE);
	         }else if (isError) {
			    tvMessage.setText("复位失败");
			    buttonok.setVisibility(View.VISIBLE);
			} else {
				if (count == 1) {
					tvMessage.setText("复位中.");
				} else if (count == 2) {
					tvMessage.setText("复位中..");
				} else if (count == 3) {
					tvMessage.setText("复位中...");
				} else if (count == 4) {
					tvMessage.setText("复位中....");
				} else if (count == 5) {
					tvMessage.setText("复位中.....");
				}
				count++;
				if (count > 5) {
					count = 1;
				}
			}
		}
	};
	private Handler handlerUpdateText4=new Handler(){
		public void handleMessage(Message msg){
			if (isFinish) {
				
				isFinish = true;
				tvMessage.setText("关门完成");
				buttonok.setVisibility(View.VISIBLE);
	         }else if (isError) {
			    tvMessage.setText("关门失败");
			    buttonok.setVisibility(View.VISIBLE);
			} else {
				
				if (count == 1) {
					tvMessage.setText("关门中.");
				} else if (count == 2) {
					tvMessage.setText("关门中..");
				} else if (count == 3) {
					tvMessage.setText("关门中...");
				} else if (count == 4) {
					tvMessage.setText("关门中....");
				} else if (count == 5) {
					tvMessage.setText("关门中.....");
				}
				count++;
				if (count > 5) {
					count = 1;
				}
			}
			
		}
	};
	/**
	 * Dot counter shared by all four text handlers. Only one of them runs in a given dialog.
	 */
	private int count = 1;
	// 通过发送消息来更新主线程的信息
		private class ThrGetFinished extends Thread {
			@Override
			public void run() {
				Message msg = new Message();
				// This loop has no error limit and stops only when MCFacade reports finished.
				while (!isFinish) {
					if (MCFacade.Instance().GetFinished()) {
						isFinish = true;
					}
					handlerUpdateText.sendEmptyMessage(0);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		}
		
		private Handler handlerUpdateText = new Handler() {

			public void handleMessage(Message msg) {
				// This path has no failure state, only waiting and completion.
				if (isFinish) {
					tvMessage.setText("保存完成");
					buttonok.setVisibility(View.VISIBLE);
		         }else{
				if (count == 1) {
					tvMessage.setText("保存中.");
				} else if (count == 2) {
					tvMessage.setText("保存中..");
				} else if (count == 3) {
					tvMessage.setText("保存中...");
				} else if (count == 4) {
					tvMessage.setText("保存中....");
				} else if (count == 5) {
					tvMessage.setText("保存中.....");
				}
				count++;
				if (count > 5) {
					count = 1;
				}
			}
		}
	};
	
	private class LoopCardInter implements ILoopCardInteraction {
		/**
		 * Fills sendBuf with a read frame built from the hex config node ADD_ACK_START and returns
		 * what GenReadFrameData returns. It returns 0 if the LoopCard factory throws.
		 */
		public int LoopCardTask(byte[] sendBuf) {
			int r = 0;
			LoopCard lc = null;
			try {
				lc = (LoopCard) MContext
						.Instance().GetFactory().Factory("LoopCard");
			} catch (Exception e) {
				e.printStackTrace();
				return r;
			}
			String desc = lc
					.GetDeviceCfgNode("ADD_ACK_START", "hex");// 配置文件中定义的名称
			r = MContext.Instance().getIProl().GenReadFrameData(desc, "D", null, sendBuf);
			return r;
		}

		public void Over(boolean timeOut, Map<Integer, Boolean> loopCardInterStat) {
		}

		public boolean Profiler(int busNo, int address, RecvResult result,
				int[] frameData) {
			// Accepts only successful replies whose third value is function code 3.
			if (result == RecvResult.Success
					&& frameData[2] == 3) {// 判断功能码
				int startReg, regsCnt;
				// The start register comes from values 0 and 1, and the register count from values
				// 3 and 4.
				startReg = Algorithm.CombineTwoBytes(
						frameData[0],
						frameData[1]);
				regsCnt = Algorithm.CombineTwoBytes(
						frameData[3],
						frameData[4]);
				// Only the block of 13 registers starting at 1280 is claimed; every other reply
				// returns false.
				if (startReg == 1280 && regsCnt == 13) {// 判断起始地址和寄存器数量
					return true;
				}
			}
			return false;
		}

		public void Receiver(int busNo, int address, RecvResult result,
				int[] frameData) {
			// Replies are posted to handlerReceiveData so ReceiveData runs on the main thread.
			// ReceiveData currently does nothing with them.
			MCEvent me = new MCEvent(busNo, address, result, frameData);
			Message msg = new Message();
			msg.obj = me;
			handlerReceiveData.sendMessage(msg);
			
		}

	}
	
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
			
			// Immersive fullscreen is reapplied each time the window regains focus, on API 19 and
			// above, where these flags exist.
			if(hasFocus && Build.VERSION.SDK_INT >= 19) {
				View decorView = getWindow().getDecorView();  
				int uiOptions =View.SYSTEM_UI_FLAG_LAYOUT_STABLE  
						          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  
						          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  
						          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  
						          | View.SYSTEM_UI_FLAG_FULLSCREEN  
						          | View.SYSTEM_UI_FLAG_IMMERSIVE  
						          ;  
				decorView.setSystemUiVisibility(uiOptions);  
			}
		}
		
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// Every touch-down also pings the light handler when one is registered, then dispatch
			// continues normally.
			if(ev.getAction()==MotionEvent.ACTION_DOWN&&MCFacade.Instance().GetLightHandler()!=null){
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
			}
			return super.dispatchTouchEvent(ev);
		}
}
