/*
 * Shows a list of current faults. A worker thread scans the main-board flags and every device in
 * the pool, builds one TextView row per fault, and posts each row through handlerReload so the UI
 * thread can append it to the LinearLayout. Rows appear in scan order: main-board faults first
 * (skipped in demo mode), then, for each loop card that is not offline, its own card faults
 * followed by its nodes' faults. The list is built once, when the activity is created; the exit
 * button only finishes the activity.
 */
package com.talderia.lmsys;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.lm.DeviceNode;
import com.talderia.lm.FDMCTL;
import com.talderia.lm.FDMStat;
import com.talderia.lm.LoopCard;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.DeviceStat;

import java.util.Iterator;
import java.util.Map;

public class FaultNowActivity extends Activity {

	private TextView tvText;
	private TextView tvTips;
	private LinearLayout ll;
	private boolean test;
	private boolean loadfinish = false;
	private String text = "";
	int count = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleColor(Color.BLACK);
		// Touching outside the window does not dismiss it, so the exit button is the only way to
		// close it.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_faultnow);

		tvText = (TextView) findViewById(R.id.textViewtitle);
		tvTips = (TextView) findViewById(R.id.textViewtips);
		// Container that every fault row is appended to; it is only touched from handleMessage on
		// the UI thread.
		ll = (LinearLayout) findViewById(R.id.gridView1);
		
		// Column header for bus, address, fault type, fault content and install location; its
		// space padding lines up with the padding in each row's text.
		tvText.setText("      总线   地址   异常类型         异常内容                     安装位置                        ");
		
		Button buttonexit = (Button) findViewById(R.id.buttonexit);
     	buttonexit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}});
        
		// Fault rows are built on a worker thread and posted to the UI via handlerReload
		ThrLoadFault tlf = new ThrLoadFault();
		tlf.start();

	}

	/**
	 * Created during field initialisation on the UI thread, so its messages run on the main
	 * looper, which is required because views may only be attached from the UI thread. Every
	 * message sent here must carry a TextView in obj, or the cast throws.
	 */
	public Handler handlerReload = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ll.addView((TextView) msg.obj);
		}

	};

	private class ThrLoadFault extends Thread {
		@Override
		public void run() {
			LoadFault();
		}
	}

	/**
	 * Runs on the worker thread. Rows are only constructed here and attached later by the handler;
	 * since the handler's queue is first-in first-out, rows appear in the order they are sent.
	 */
	private void LoadFault() {
		// The demo check calls equals on the returned value, so a null config attribute would
		// throw here. When demo is "Y", the three main-board rows are skipped but the device scan
		// below still runs.
		if(!MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
		{
           // Each mainBoard flag equal to 1 yields one row with fixed bus and address values: %02d
           // of 31 gives "31" and %03d of 0xFE gives "254".
           if ( ((FDMCTL) MCFacade.Instance().GetCTL()).mainBoard[0] == 1) {
				TextView tvtemp = new TextView(this, null);
				tvtemp.setTextSize(20);
				tvtemp.setTextColor(Color.BLACK);
				tvtemp.setText("        "
						+ String.format("%02d", 31)
						+ "     "
						+ String.format("%03d", 0xFE)
						+ "       故障             "
						+ "主电故障                  ");
				Message msg = new Message();
				msg.obj = tvtemp;
				handlerReload.sendMessage(msg);
			}
			// The backup-power fault is shown only when its flag is 1 and the batState config
			// attribute is "Y"; with any other batState value the flag is ignored.
			if (((FDMCTL) MCFacade.Instance().GetCTL()).mainBoard[1] == 1
					&& MCFacade.Instance().GetSysCfgAttr("batState", "value").equals("Y")) {
	   				TextView tvtemp = new TextView(this, null);
	   				tvtemp.setTextSize(20);
	   				tvtemp.setTextColor(Color.BLACK);
	   				tvtemp.setText("        "
	   						+ String.format("%02d", 31)
	   						+ "     "
	   						+ String.format("%03d", 0xFE)
	   						+ "       故障             "
	   						+ "备电故障                  ");
	   				Message msg = new Message();
	   				msg.obj = tvtemp;
	   				handlerReload.sendMessage(msg);
	   			}
			// Third flag: a communication short on the main board, using the same fixed bus and
			// address columns.
			if (((FDMCTL) MCFacade.Instance().GetCTL()).mainBoard[2] == 1) {
		       				TextView tvtemp = new TextView(this, null);
		       				tvtemp.setTextSize(20);
		       				tvtemp.setTextColor(Color.BLACK);
		       				
		       				tvtemp.setText("        "
		       						+ String.format("%02d", 31)
		       						+ "     "
		       						+ String.format("%03d", 0xFE)
		       						+ "       故障             "
		       						+ "通信短路故障                ");
		       				Message msg = new Message();
		       				msg.obj = tvtemp;
		       				handlerReload.sendMessage(msg);
		       			}
} 
		// The pool size is re-read on every pass. Every pool entry is cast to LoopCard, so any
		// other device type in the pool would throw ClassCastException.
		for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
			LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
			// The iterator is created for every card but only walked when the card is not offline.
			Iterator<Map.Entry<Integer, DeviceNode>> it = dev.getDeviceNodes()
					.entrySet().iterator();
			String faultDesc = "";
			
			// A card in the Offline state contributes no rows at all, neither its own faults nor
			// any of its nodes'.
			if (dev.getDevStat() != DeviceStat.Offline) {
				// Connection fault and loop-card-offline are checked independently, so one card
				// can produce both rows. These rows use the card's own bus number and address.
				if (dev.getConnectFault()) {
     			  faultDesc = "回路卡短路故障";
				  TextView tvtemp = new TextView(this, null);
  				  tvtemp.setTextSize(20);
  				  tvtemp.setTextColor(Color.BLACK);
  				  tvtemp.setText("        "
  						+ String.format("%02d", dev.getBusNo())
  						+ "     "
  						+ String.format("%03d", dev.getAddress())
  						+ "       故障             "
  						+ faultDesc
  						+ "              ");
  				Message msg = new Message();
  				msg.obj = tvtemp;
  				handlerReload.sendMessage(msg);
				}
				if (dev.getLoopCardOffline()) {
					 faultDesc = "回路卡断路故障";
					 TextView tvtemp = new TextView(this, null);
	  				  tvtemp.setTextSize(20);
	  				  tvtemp.setTextColor(Color.BLACK);
	  				   tvtemp.setText("        "
	  						+ String.format("%02d", dev.getBusNo())
	  						+ "     "
	  						+ String.format("%03d", dev.getAddress())
	  						+ "       故障             "
	  						+ faultDesc+ "              ");
	  				Message msg = new Message();
	  				msg.obj = tvtemp;
	  				handlerReload.sendMessage(msg);
				}
				while (it.hasNext()) {
					Map.Entry<Integer, DeviceNode> entry = it.next();
					DeviceNode deviceNode = entry.getValue();
					// Nodes with an address above 200 are skipped entirely, whatever their status.
					if (deviceNode.getAddress() <= 200) {
						// The else-if chain yields at most one row per node. A status that matches
						// none of the branches produces no row.
						if (deviceNode.getFdmStat() == FDMStat.DOORCLOSED) {
							faultDesc = "常开门被关闭       ";

							MCFacade
									.Instance()
									.GetSysCfgAttr(
											"m"
													+ (deviceNode
															.getTypeID() & 0x0F),
											"desc");
							
							TextView tvtemp = new TextView(this, null);
    						tvtemp.setTextSize(20);
    						tvtemp.setTextColor(Color.BLACK);
    						
    						// Row layout is bus, display position, type, description, then the
    						// install location. For example, bus 3 and UI position 7 give "03" and
    						// "007". The address column uses getUiPosition rather than getAddress.
    						// The trailing spaces inside faultDesc pad descriptions of different
    						// lengths toward a common column.
    						tvtemp.setText("        "
									+ String.format("%02d", deviceNode.getBusNo())
    								+ "     "
									+ String.format("%03d", deviceNode.getUiPosition())
									+ "       故障             "
									+ faultDesc
									+ "       "
									+deviceNode.getPosition());
    						Message msg = new Message();
    						msg.obj = tvtemp;
							handlerReload.sendMessage(msg);
						} else if (deviceNode.getFdmStat() == FDMStat.DOORCLOSEFAIL) {
							faultDesc = "关门失败                ";

							MCFacade
									.Instance()
									.GetSysCfgAttr(
											"m"
													+ (deviceNode
															.getTypeID() & 0x0F),
											"desc");
							TextView tvtemp = new TextView(this, null);
    						tvtemp.setTextSize(20);
    						tvtemp.setTextColor(Color.BLACK);
    						tvtemp.setText("        "
									+ String.format("%02d", deviceNode.getBusNo())
    								+ "     "
									+ String.format("%03d", deviceNode.getUiPosition())
									+ "       故障             "
									+ faultDesc
									+ "       "
									+deviceNode.getPosition());
    						Message msg = new Message();
    						msg.obj = tvtemp;
							handlerReload.sendMessage(msg);
						} else if (deviceNode.getFdmStat() == FDMStat.DOORFIREOPEN) {
							faultDesc = "消防联动中被打开";

							MCFacade
									.Instance()
									.GetSysCfgAttr(
											"m"
													+ (deviceNode
															.getTypeID() & 0x0F),
											"desc");
							TextView tvtemp = new TextView(this, null);
    						tvtemp.setTextSize(20);
    						tvtemp.setTextColor(Color.BLACK);
    						tvtemp.setText("        "
									+ String.format("%02d", deviceNode.getBusNo())
    								+ "     "
									+ String.format("%03d", deviceNode.getUiPosition())
									+ "       故障             "
									+ faultDesc
									+ "       "
									+deviceNode.getPosition());
    						Message msg = new Message();
    						msg.obj = tvtemp;
							handlerReload.sendMessage(msg);
						} else if (deviceNode.getFdmStat() == FDMStat.DOOROPENED) {
							faultDesc = "常闭门被打开        ";

							MCFacade
									.Instance()
									.GetSysCfgAttr(
											"m"
													+ (deviceNode
															.getTypeID() & 0x0F),
											"desc");
							
							TextView tvtemp = new TextView(this, null);
    						tvtemp.setTextSize(20);
    						tvtemp.setTextColor(Color.BLACK);
    						tvtemp.setText("        "
									+ String.format("%02d", deviceNode.getBusNo())
    								+ "     "
									+ String.format("%03d", deviceNode.getUiPosition())
									+ "       故障             "
									+ faultDesc
									+ "       "
									+deviceNode.getPosition());
    						Message msg = new Message();
    						msg.obj = tvtemp;
							handlerReload.sendMessage(msg);
							
						} else if (deviceNode.getFdmStat() == FDMStat.OFFLINE) {
							faultDesc = "断路故障               ";

							MCFacade
									.Instance()
									.GetSysCfgAttr(
											"m"
													+ (deviceNode
															.getTypeID() & 0x0F),
											"desc");
							
							TextView tvtemp = new TextView(this, null);
    						tvtemp.setTextSize(20);
    						tvtemp.setTextColor(Color.BLACK);
    						
    						tvtemp.setText("        "
									+ String.format("%02d", deviceNode.getBusNo())
    								+ "     "
									+ String.format("%03d", deviceNode.getUiPosition())
									+ "       故障             "
									+ faultDesc
									+ "       "
									+deviceNode.getPosition());
    						Message msg = new Message();
    						msg.obj = tvtemp;
							handlerReload.sendMessage(msg);
						} else if (deviceNode.getFdmStat() == FDMStat.DOORCLOSERBREAK) {
							faultDesc = "闭门器接线断路  ";

							MCFacade
									.Instance()
									.GetSysCfgAttr(
											"m"
													+ (deviceNode
															.getTypeID() & 0x0F),
											"desc");
							
							TextView tvtemp = new TextView(this, null);
    						tvtemp.setTextSize(20);
    						tvtemp.setTextColor(Color.BLACK);
    						tvtemp.setText("        "
									+ String.format("%02d", deviceNode.getBusNo())
    								+ "     "
									+ String.format("%03d", deviceNode.getUiPosition())
									+ "       故障             "
									+ faultDesc
									+ "       "
									+deviceNode.getPosition());

   							Message msg = new Message();
    						msg.obj = tvtemp;
							handlerReload.sendMessage(msg);
						} else if (deviceNode.getFdmStat() == FDMStat.DOORCLOSERSHORT) {
							faultDesc = "闭门器接线短路  ";

							MCFacade
									.Instance()
									.GetSysCfgAttr(
											"m"
													+ (deviceNode
															.getTypeID() & 0x0F),
											"desc");
							TextView tvtemp = new TextView(this, null);
  						  tvtemp.setTextSize(20);
  						  tvtemp.setTextColor(Color.BLACK);
  						  tvtemp.setText("        "
  								+ String.format("%02d", deviceNode.getBusNo())
  								+ "     "
								+ String.format("%03d", deviceNode.getUiPosition())
								+ "       故障             "
								+ faultDesc
								+ "       "
								+deviceNode.getPosition());

  						Message msg = new Message();
  						msg.obj = tvtemp;
						handlerReload.sendMessage(msg);
						} else if (deviceNode.getFdmStat() == FDMStat.MAGNETOMETERBREAK) {
							faultDesc = "门磁接线断路       ";

							MCFacade
									.Instance()
									.GetSysCfgAttr(
											"m"
													+ (deviceNode
															.getTypeID() & 0x0F),
											"desc");
							TextView tvtemp = new TextView(this, null);
    						tvtemp.setTextSize(20);
    						tvtemp.setTextColor(Color.BLACK);
    						tvtemp.setText("        "
									+ String.format("%02d", deviceNode.getBusNo())
    								+ "     "
									+ String.format("%03d", deviceNode.getUiPosition())
									+ "       故障             "
									+ faultDesc
									+ "       "
									+deviceNode.getPosition());

  							Message msg = new Message();
  							msg.obj = tvtemp;
  							handlerReload.sendMessage(msg);
						} else if (deviceNode.getFdmStat() == FDMStat.MAGNETOMETERSHORT) {
							faultDesc = "门磁接线短路      ";

							MCFacade
									.Instance()
									.GetSysCfgAttr(
											"m"
													+ (deviceNode
															.getTypeID() & 0x0F),
											"desc");
							TextView tvtemp = new TextView(this, null);
    						tvtemp.setTextSize(20);
    						tvtemp.setTextColor(Color.BLACK);
    						
    						tvtemp.setText("        "
									+ String.format("%02d", deviceNode.getBusNo())
    								+ "     "
									+ String.format("%03d", deviceNode.getUiPosition())
									+ "       故障             "
									+ faultDesc
									+ "       "
									+deviceNode.getPosition());

							Message msg = new Message();
							msg.obj = tvtemp;
							handlerReload.sendMessage(msg);
						}
					}
				}
			}
		}
		// Set once every row has been queued, but the handler may not yet have attached them all,
		// so the screen can still be filling in when this is true.
		loadfinish = true;
	}
}
