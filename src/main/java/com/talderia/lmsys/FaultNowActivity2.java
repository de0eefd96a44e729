/*
 * Shows the controller's current alarms and faults in one text view, switching between an alarm
 * list and a fault list. A background thread polls the controller singleton every five seconds.
 * Each pass rebuilds the alarm text from scratch, but adds fault lines to a running text when they
 * appear and deletes them once the condition clears. After each pass it posts to a main-thread
 * handler, which shows one of the two texts according to a level flag set by the two tab buttons.
 * Destroying the activity sets a volatile flag that ends the polling loop.
 */
package com.talderia.lmsys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.controls.FaultNowItem;
import com.talderia.lm.CHAttr;
import com.talderia.lm.CHStat;
import com.talderia.lm.CHType;
import com.talderia.lm.DeviceNode;
import com.talderia.lm.FDMCTL;
import com.talderia.lm.LoopCard;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.DeviceStat;

import java.util.Iterator;
import java.util.Map;

public class FaultNowActivity2 extends Activity {
	private TextView tvExit, tvErrorInfo, tvErrorTitle;
	private FaultNowItem titleitem;
	private Button buttonBreakFault, buttonOtherFault, buttonnext;
	private ScrollView sv1, sv2;
	private LinearLayout ll1, ll2;
	private int count = 0, breakIndex, otherIndex;
	private boolean isbreak = true;
	/**
	 * Both strings hold newline-terminated rows built by ErrorInfo. textfault carries over between
	 * passes and is searched with indexOf so no row is added twice, while textalarm is replaced
	 * whole on every pass.
	 */
	String textalarm = "", textfault = "";
	/**
	 * 0 selects the alarm text and 1 the fault text; the handler shows nothing new for any other
	 * value.
	 */
	private int ErrorLevel = 0;

	@SuppressLint("InlinedApi")
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only the initial press notifies the light handler, so a swipe or long press sends one
		// message rather than one per move event; the event is passed on for normal dispatch
		// either way.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (MCFacade.Instance().GetLightHandler() != null) {
				Message msg = MCFacade.Instance().GetLightHandler()
						.obtainMessage();
				msg.sendToTarget();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@SuppressLint("NewApi") 
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplied on each focus gain so fullscreen returns after another window has taken focus;
		// the immersive flag needs API 19.
		if (hasFocus && Build.VERSION.SDK_INT >= 19) {
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An outside tap does not dismiss the activity, so the exit text view is the on-screen way
		// to close it.
		setFinishOnTouchOutside(false);
		// GetCTL's result is cast to FDMCTL, so it must be that type. Both layouts must provide
		// every view id looked up below.
		if (((FDMCTL) MCFacade.Instance().GetCTL()).isSmallScreen()) {
			setContentView(R.layout.activity_fault_now2_td_8);
		} else {
			setContentView(R.layout.activity_fault_now2);
		}

		sv1 = (ScrollView) this.findViewById(R.id.scrollview1);
		sv2 = (ScrollView) this.findViewById(R.id.scrollview2);
		ll1 = (LinearLayout) this.findViewById(R.id.linearlayout1);
		ll2 = (LinearLayout) this.findViewById(R.id.linearlayout2);
		buttonBreakFault = (Button) findViewById(R.id.buttonbreakfault);
		buttonOtherFault = (Button) findViewById(R.id.buttonotherfault);
		buttonnext = (Button) findViewById(R.id.buttonnext);
		// The next button stays hidden and its click listener does nothing.
		buttonnext.setVisibility(View.INVISIBLE);
		titleitem = (FaultNowItem) findViewById(R.id.faultnowitem);

		tvExit = (TextView) findViewById(R.id.textViewexit);
		tvErrorInfo = (TextView) findViewById(R.id.textviewErrorInfo);
		tvErrorTitle = (TextView) findViewById(R.id.textviewErrorTitle);
		// The header starts in alarm mode, matching ErrorLevel's initial value of 0.
		tvErrorTitle.setText(String.format("%-3s", "总线")
				+ String.format("%-4s", "地址")
				+ String.format("%-13s", "RQC")
				+ String.format("%-25s", "报警内容")
				+ String.format("%-18s", "发生时间") + "安装位置");
		
		buttonBreakFault.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Changing the level does not redraw the list. The new text appears when the
				// polling thread next posts to the handler, up to five seconds later.
				ErrorLevel = 0;
				tvErrorTitle.setText(String.format("%-3s", "总线")
						+ String.format("%-4s", "地址")
						+ String.format("%-13s", "RQC")
						+ String.format("%-25s", "报警内容")
						+ String.format("%-18s", "发生时间") + "安装位置");
			}
		});
		buttonOtherFault.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ErrorLevel = 1;
				// This header is the same as the alarm tab's except for the fourth column label.
				tvErrorTitle.setText(String.format("%-3s", "总线")
						+ String.format("%-4s", "地址")
						+ String.format("%-13s", "RQC")
						+ String.format("%-25s", "故障内容")
						+ String.format("%-18s", "发生时间") + "安装位置");
			}
		});
		buttonnext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		tvExit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The thread is started once per creation and runs until onDestroy sets renderExit.
		ThrRefreshError thrRefreshError = new ThrRefreshError();
		thrRefreshError.start();
	}

	@Override
	protected void onDestroy() {
		// The thread checks this flag only at the top of each pass, so it may finish the current
		// pass and a sleep of up to five seconds after the activity is gone.
		renderExit = true;
		super.onDestroy();
	}

	/**
	 * The field is volatile so the polling thread sees the write made on the main thread.
	 */
	private volatile boolean renderExit = false;

	private class ThrRefreshError extends Thread {
		@Override
		public void run() {
			while (!renderExit) {
				String alarmNow = "";	// 报警按本轮的通道状态和测量值重列
				//主电故障
				if (((FDMCTL) MCFacade.Instance().GetCTL()).mainBoard[0] == 1) {
					// Board-level rows use fixed zero bus, address and RQC fields. A value of 1 in
					// mainBoard slot 0 adds the row, and any other value removes it.
					String[] errors = { "00", "000", "00000000", "主电故障", "",
							((FDMCTL) MCFacade.Instance().GetCTL())
									.happenTime, "" };
					// This check stops the same row being appended again on every pass while the
					// fault persists.
					if (textfault.indexOf(ErrorInfo(errors)) < 0) {
						textfault = textfault + ErrorInfo(errors);
					}
				} else {
					String[] errors = { "00", "000", "00000000", "主电故障", "",
							((FDMCTL) MCFacade.Instance().GetCTL())
									.happenTime, "" };
					// The row is rebuilt and deleted only if the whole text, time included, equals
					// a stored row.
					if (textfault.indexOf(ErrorInfo(errors)) >= 0) {
						textfault = textfault.replace(ErrorInfo(errors), "");
					}
				}
				//备电故障
				if (((FDMCTL) MCFacade.Instance().GetCTL()).mainBoard[1] == 1
						&& MCFacade.Instance().GetSysCfgAttr("batState","value").equals("Y")) {
					// The backup-power row is listed only while slot 1 is 1 and the batState
					// config value is Y; if either condition stops holding, the row is removed.
					String[] errors = { "00", "000", "00000000", "备电故障", "",
							((FDMCTL) MCFacade.Instance().GetCTL())
									.happenTime, "" };
					if (textfault.indexOf(ErrorInfo(errors)) < 0) {
						textfault = textfault + ErrorInfo(errors);
					}
				} else {
					String[] errors = { "00", "000", "00000000", "备电故障", "",
							((FDMCTL) MCFacade.Instance().GetCTL())
									.happenTime, "" };
					if (textfault.indexOf(ErrorInfo(errors)) >= 0) {
						textfault = textfault.replace(ErrorInfo(errors), "");
					}
				}

				//通信线短路故障
				if (((FDMCTL) MCFacade.Instance().GetCTL()).mainBoard[2] == 1) {
					String[] errors = { "00", "000", "00000000", "通信线短路故障", "",
							((FDMCTL) MCFacade.Instance().GetCTL())
									.happenTime, "" };
					if (textfault.indexOf(ErrorInfo(errors)) < 0) {
						textfault = textfault + ErrorInfo(errors);
					}
				} else {
					String[] errors = { "00", "000", "00000000", "通信线短路故障", "",
							((FDMCTL) MCFacade.Instance().GetCTL())
									.happenTime, "" };
					if (textfault.indexOf(ErrorInfo(errors)) >= 0) {
						textfault = textfault.replace(ErrorInfo(errors), "");
					}
				}
				
				//||回路信息||
				for (int i = 0; i < MCFacade.Instance().GetDevPoolNum(); i++) {
					LoopCard dev = (LoopCard) MCFacade.Instance()
							.GetDevByList(i);
					// Offline takes precedence over a connection fault. While either holds, this
					// card's node and channel rows are left as they are, neither added nor
					// removed.
					if (dev.getDevStat() == DeviceStat.Offline) {
						String[] errors = {
								String.format("%02d", dev.getBusNo()), "000",
								"00000000", "回路卡断路故障", "", dev.happenTime,
								"" };
						if (textfault.indexOf(ErrorInfo(errors)) < 0) {
							textfault = textfault + ErrorInfo(errors);
						}
					}
					else if (dev.getConnectFault()) {
						String[] errors = {
								String.format("%02d", dev.getBusNo()), "000",
								"00000000", "回路卡短路故障", "", dev.happenTime,
								"" };
						if (textfault.indexOf(ErrorInfo(errors)) < 0) {
							textfault = textfault + ErrorInfo(errors);
						}
					}
					else {
						// A card with neither fault first clears both of its card-level rows, then
						// has its nodes checked.
						String[] cardErrors1 = {
								String.format("%02d", dev.getBusNo()), "000",
								"00000000", "回路卡断路故障", "", dev.happenTime,
								"" };
						if (textfault.indexOf(ErrorInfo(cardErrors1)) >= 0) {
							textfault = textfault.replace(ErrorInfo(cardErrors1),
									"");
						}
						String[] cardErrors2 = {
								String.format("%02d", dev.getBusNo()), "000",
								"00000000", "回路卡短路故障", "", dev.happenTime,
								"" };
						if (textfault.indexOf(ErrorInfo(cardErrors2)) >= 0) {
							textfault = textfault.replace(ErrorInfo(cardErrors2),
									"");
						}
						
						Iterator ite = dev.getDeviceNodes().entrySet()
								.iterator();
						while (ite.hasNext()) {
							Map.Entry entry = (Map.Entry) ite.next();
							DeviceNode dn = (DeviceNode) entry.getValue();
							// A disconnected node gets one row with its three-digit position and
							// eight-digit MAC, and its channels are not examined.
							if (dn.isDisconnect()) {
								String[] errors = {
										String.format("%02d", dev.getBusNo()),
										String.format("%03d", dn.getUiPosition()),
										String.format("%08d", dn.getMacAddr())
												+ "", "断路故障" ,"",dn.offlineTime,
										dn.getPosition() };
								if (textfault.indexOf(ErrorInfo(errors)) < 0) {
									textfault = textfault + ErrorInfo(errors);
								}
							} else {
								String[] errors = {
										String.format("%02d", dev.getBusNo()),
										String.format("%03d", dn.getUiPosition()),
										String.format("%08d", dn.getMacAddr())
												+ "", "断路故障" ,"",dn.offlineTime,
										dn.getPosition() };
								if (textfault.indexOf(ErrorInfo(errors)) >= 0) {
									textfault = textfault.replace(
											ErrorInfo(errors), "");
								}
								// get(j) must return a value for each j from 1 to 10, because
								// chattr is used without a check.
								for (int j = 1; j <= 10; j++) {
									CHAttr chattr = dn.getCHAttr().get(j);// 探头j
									// Each channel defaults to leakage in mA with no scaling.
									// Temperature channels show ℃ and divide the raw value by 10.
									String name = "漏电";
									String unit = "mA";
									float ct = 1.0f;
									if (chattr.chType == CHType.TEMPERATURE) {
										name = "温度";
										unit = "℃";
										ct = 10.0f;
									}
									// Alarms go into the per-pass alarmNow text, so an alarm row
									// disappears on the first pass where the channel is no longer
									// in ALARM, without a removal step.
									if (chattr.chStat == CHStat.ALARM) {
										// The reading is looked up under the string key ((address
										// - 1) * 10 + 20736 + chNo) - 1. For address 2, channel 3
										// this gives 10 + 20736 + 3 - 1 = 20748. A temperature
										// reading of 235 then shows as 23.5℃ in field 4, joined to
										// the content column.
										String[] errors1 = {
												String.format("%02d",
														dev.getBusNo()),
												String.format("%03d",
														dn.getUiPosition()),
												String.format("%08d",
														dn.getMacAddr())
														+ "",
												"通道" + chattr.chNo + ","
														+ name + ","
														+ "报警",
												dev.getMapParms().get(
														""
																+ (((dn
																		.getAddress() - 1)
																		* 10
																		+ 20736 + chattr.chNo) - 1)) / ct
														+ unit, chattr.happenTime,
												dn.getPosition() };
										if (alarmNow.indexOf(ErrorInfo(errors1)) < 0) {
											alarmNow = alarmNow
													+ ErrorInfo(errors1);
										}
									} else if (chattr.chStat == CHStat.BREAK) {
										// A wiring break or short is a fault, so it accumulates in
										// textfault rather than in the alarm text.
										String[] errors1 = {
												String.format("%02d",
														dev.getBusNo()),
												String.format("%03d",
														dn.getUiPosition()),
												String.format("%08d",
														dn.getMacAddr())
														+ "",
												"通道" + chattr.chNo + ","
														+ name + ","
														+ "接线断路", "",
												chattr.happenTime,
												dn.getPosition() };
										if (textfault.indexOf(ErrorInfo(errors1)) < 0) {
											textfault = textfault
													+ ErrorInfo(errors1);
										}
									} else if (chattr.chStat == CHStat.SHORT) {
										String[] errors1 = {
												String.format("%02d",
														dev.getBusNo()),
												String.format("%03d",
														dn.getUiPosition()),
												String.format("%08d",
														dn.getMacAddr())
														+ "",
												"通道" + chattr.chNo + ","
														+ name + ","
														+ "接线短路", "",
												chattr.happenTime,
												dn.getPosition() };
										if (textfault.indexOf(ErrorInfo(errors1)) < 0) {
											textfault = textfault
													+ ErrorInfo(errors1);
										}
									} else {
										// Any other channel state clears both wiring rows for this
										// channel. A row is removed only if its time and position
										// match the stored row exactly.
										String[] errors1 = {
												String.format("%02d",
														dev.getBusNo()),
												String.format("%03d",
														dn.getUiPosition()),
												String.format("%08d",
														dn.getMacAddr())
														+ "",
												"通道" + chattr.chNo + ","
														+ name + ","
														+ "接线断路", "",
												chattr.happenTime,
												dn.getPosition() };
										if (textfault.indexOf(ErrorInfo(errors1)) >= 0) {
											textfault = textfault.replace(
													ErrorInfo(errors1), "");
										}
										String[] errors2 = {
												String.format("%02d",
														dev.getBusNo()),
												String.format("%03d",
														dn.getUiPosition()),
												String.format("%08d",
														dn.getMacAddr())
														+ "",
												"通道" + chattr.chNo + ","
														+ name + ","
														+ "接线短路", "",
												chattr.happenTime,
												dn.getPosition() };
										if (textfault.indexOf(ErrorInfo(errors2)) >= 0) {
											textfault = textfault.replace(
													ErrorInfo(errors2), "");
										}
									}
								}
							}
						}
					}
				}
				
				// The alarm text is assigned once, after all cards are scanned, so the list is
				// swapped in whole rather than growing row by row during the scan.
				textalarm = alarmNow;
				// The handler was created on the main thread with the activity, so the text update
				// runs there and not on this thread.
				refreshErrorHandler.sendEmptyMessage(0);
				try {
					// The five-second pause sets both the refresh rate and the delay before a tab
					// switch shows or the loop notices exit.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public Handler refreshErrorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Multi-line mode is needed because every row ends with a newline.
			tvErrorInfo.setSingleLine(false);
			if (ErrorLevel == 0) {
				tvErrorInfo.setText(textalarm);
			} else if (ErrorLevel == 1) {
				tvErrorInfo.setText(textfault);
			}
		}
	};

	/**
	 * Builds one row: bus padded to 6, address to 7, RQC to 10, content plus value to 24, then
	 * time and position unpadded. For example, {"01","005","00001234","断路故障","",t,p} gives 01 plus
	 * four spaces, 005 plus four spaces, 00001234 plus two spaces, the four-character content plus
	 * twenty spaces, then t, p and a newline. Equal inputs give equal rows, which the add and
	 * remove checks rely on.
	 */
	private String ErrorInfo(String[] fields) {
		return String.format("%-6s", "" + fields[0])
				+ String.format("%-7s", "" + fields[1])
				+ String.format("%-10s", "" + fields[2])
				+ String.format("%-24s", fields[3] + fields[4])
				+ fields[5] + fields[6] + "\n";
	}
}
