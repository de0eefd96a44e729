/*
 * Runs the main screen of a console that watches devices on numbered loop-card buses over a USB
 * link. onCreate opens the USB device, loads FDMSys.xml into the MCFacade singleton, opens or
 * creates the SQLite tables, registers controller handlers, wires the toolbar buttons, and then
 * either asks for a login or starts the worker threads. The worker threads (ThrRender,
 * ThrRefreshMainView, ThrRefreshError, ReadNowData, ThrLightDown) post to Handler fields created
 * on the UI thread, which redraw MainView, the per-bus counts, the clock and the alarm, fault and
 * shield panel. Each panel line is stored twice, once in a concatenated static string and once in
 * a static list, and every add or remove updates both so the highlight can find the line by index.
 * Child activities report back through onActivityResult, keyed by ActivityJumpResult, which
 * reloads devices, resumes monitoring, changes brightness or clears the panel lists.
 */
package com.talderia.lmsys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.lmsys.R;
import com.talderia.controls.BusAndFault;
import com.talderia.controls.MainView;
import com.talderia.controls.NewBusNoButton;
import com.talderia.controls.NewButton;
import com.talderia.controls.NewButton8c;
import com.talderia.lm.CHAttr;
import com.talderia.lm.CHStat;
import com.talderia.lm.CHType;
import com.talderia.lm.DeviceNode;
import com.talderia.lm.FDMCTL;
import com.talderia.lm.FDMFactory;
import com.talderia.lm.LoopCard;
import com.talderia.lm.PMFactory;
import com.talderia.lm.entities.Area;
import com.talderia.lm.entities.BaiduCloud;
import com.talderia.lm.entities.ExceptionEvents;
import com.talderia.lm.entities.ExceptionEventsView;
import com.talderia.lm.entities.Group;
import com.talderia.lm.entities.Linkage;
import com.talderia.lm.entities.PhyDevices;
import com.talderia.lm.entities.Positions;
import com.talderia.lm.entities.UIPositions;
import com.talderia.lm.entities.Users;
import com.talderia.lm.entities.WebClient;
import com.talderia.lm.entities.WebServer;
import com.talderia.m2m.M2MClient;
import com.talderia.mcframe.ILoopCardInteraction;
import com.talderia.mcframe.MCEvent;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.lib.USBHost;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.AppCfgParms;
import com.talderia.mcframe.support.RecvResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;
import org.java_websocket.drafts.Draft_17;

/**
 * Suppresses lint warnings for the many anonymous Handler fields, which hold an implicit reference
 * to this activity, and for touch listeners that do not call performClick.
 */
@SuppressLint({ "ClickableViewAccessibility", "HandlerLeak" })
public class MainActivity extends Activity {
	/**
	 * UI
	 */
	private boolean isSmallScreen;
	private LinearLayout linearLayout1;
	private List<NewBusNoButton> busNoButtons = new ArrayList<NewBusNoButton>();
	// Rows of the left-hand list. Index 0 is always the monitor row. After it come one row per
	// bus, with bus i at index i, or in group mode an optional ungrouped row followed by one row
	// per group. RefreshFaultNum depends on this layout.
	private List<BusAndFault> busNoItems = new ArrayList<BusAndFault>();
	// Device nodes of the displayed bus (basebusNo), keyed by UI position and handed to MainView
	// in ReloadDevices. The map is synchronized because ReloadDevices can run on ThrReload's
	// thread while the UI reads it.
	private Map<Integer, DeviceNode> nodes = Collections.synchronizedMap(new HashMap<Integer, DeviceNode>());
	private ThrRender thrRender;
	// Bus shown in MainView. It is static and starts at 1, a bus row click changes it, and
	// ReloadDevices reads it to decide which nodes go into nodes.
	public static int basebusNo = 1;
	private MainView mainView;
	private TextView tvUSBState;
	private TextView tvdate;
	private TextView tvip;
	private TextView tvAutoFind;
	private TextView tvSelfTest;
	private TextView tvFirstLine;
	private TextView tvErrorInfo;
	private TextView tvErrorTitle;
	private AlertDialog dialogSynchronizing;
	private AlertDialog dialogUSBError;
	private Cursor c;
	private Cursor c1;
	// Stops the real-time fault screen from opening twice. It is set before FaultNowActivity2 is
	// launched and cleared by the onActivityResult branches.
	private boolean isActivityOpen = false;
	// Loop condition shared by the polling threads; they keep running while it is false.
	private boolean renderExit;
	// True while the startup login is pending. The Login branch of onActivityResult uses it to
	// start the worker threads instead of opening the senior settings screen.
	private boolean isFirstLoad = false;
	// Offsets passed to MainView.SetBitmap by the up and down page buttons. Each page step adds 5
	// to x and 194 to y.
	private int x = 0;
	private int y = 0;
	private ImageView buttonup;
	private ImageView buttondown;
	private ImageView buttondown2;
	private ImageView buttondown3;
	private ImageView buttonnext;
	private ImageView buttonlast;
	private ImageView buttonShowGroup;
	private ImageView buttonShowBus;
	private ImageView buttonShowState;
	private ImageView buttonShowPosition;
	private ImageView buttonshowalarm;
	private ImageView buttonshowfault;
	private ImageView buttonshowshield;
	// Set when the group list includes group 0. That puts the ungrouped row at index 1 and moves
	// the first real group to index 2.
	private boolean hasUnDef = false;
	private boolean usbpermission = true;
	private String ip = "";
	// When true, onCreate, ThrSetTime and ReloadDevices skip their USB and controller commands.
	private boolean istest = false;
	PowerManager.WakeLock wakeLock;
	/**
	 * 屏息设置
	 */
	public static boolean lightDown = false;

	/**
	 * 隐藏帮助按钮
	 */
	private boolean zhongxing = true;

	/**
	 * 文本相关
	 */
	private long pressdown = 0;
	// Touch-down and touch-up times shared by every toolbar button. A release counts as a press
	// only when more than 50 ms separate the two.
	private long pressup = 0;
	private long lasttime = 0;
	// Chooses which list the bottom panel shows: 0 alarms, 1 faults, 2 shields. The three filter
	// buttons set it; refreshErrorHandler and the next button read it.
	private int ErrorLevel = 0;
	private int lineIndex = 0;
	// Software clock shown on screen. ThrSetTime sets it from the controller and
	// refreshdateHandler adds one second per tick. It also stamps shield times and self-test
	// printouts.
	public static Date date = new Date();
	// Index of the highlighted entry in the selected list. A filter change resets it to 0, next
	// wraps it, and previous clamps it at 0.
	private int textIndex = 0;
	// Each list holds the same lines that are concatenated into the matching text string below.
	// Adds and removes touch both, so indexOf on the string can locate a list entry for
	// highlighting.
	public static List<String> alarms = new ArrayList<String>();
	public static List<String> faults = new ArrayList<String>();
	public static List<String> shields = new ArrayList<String>();
	SpannableString spanAlarm = null;
	SpannableString spanFault = null;
	SpannableString spanShield = null;
	SpannableString spanFirstAlarm = null;
	SpannableString spanFirstFault = null;
	SpannableString spanFirstShield = null;
	// Each string is every listed line joined together, each line ending in a newline. It is shown
	// as the panel text and also serves, through indexOf, as the duplicate check before a line is
	// added.
	public static String textalarm = "";
	public static String textfault = "";
	public static String textshield = "";

	/* 控制器 */
	private static MCFacade mc;
	private WifiManager wifiManager;
	private WifiInfo wifiInfo;
	// Set by the background startup thread and used by serverHandler when the user confirms a
	// synchronisation.
	private WebServer ws;

	// Time of the last touch-down or controller wake-up. ThrLightDown dims the screen once 30 000
	// ms have passed since then.
	public static long ontouch = System.currentTimeMillis();

	/**
	 * USB权限允许
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	/**
	 * M2M部分
	 */
	/**
	 * 厂商
	 */
	private static final int MANUFACTURER = 0;
	/**
	 * 型号
	 */
	private static final int MODEL_NUMBER = 1;
	/**
	 * 序号
	 */
	private static final int SERIAL_NUMBER = 2;
	/**
	 * 重启
	 */
	private static final int REBOOT = 4;
	/**
	 * 固件版本
	 */
	private static final int SOFTWARE_VERSION = 19;
	/**
	 * 温湿度传感器 Object ID
	 */
	private static final int SENSOR_VALUE = 5700;
	/**
	 * 温湿度传感器 Object ID
	 */
	private static final int UNITS = 5701;
	/**
	 * 模块 Object ID
	 */
	private static final int APPLICATION_TYPE = 5750;
	/**
	 * 断路 Object ID
	 */
	private static final int TR = 26244;
	/**
	 * 输出功能故障 Object ID
	 */
	private static final int OPT_FUNCTION = 26245;
	/**
	 * 输出状态 Object ID
	 */
	private static final int OPT_STATE = 26246;
	/**
	 * 输出故障状态复位 Object ID
	 */
	private static final int FAULT_RESET = 26247;
	/**
	 * 报警阈值 Object ID
	 */
	private static final int ALARM_VALUE = 26241;
	/**
	 * 高报警阈值 Object ID
	 */
	private static final int ALARM_HIGH_VALUE = 26243;
	/**
	 * 每个并线的故障显示类 Object ID
	 */
	private static final int LINES = 26253;
	/**
	 * 每个并线 Object ID
	 */
	private static final int STATE = 26252;
	/**
	 * 每个输入 Object ID
	 */
	private static final int OPT_SETTING = 26251;
	/**
	 * 设备类型
	 */
	private static final int DEVICE_TYPE = 17;

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The facade is a singleton shared with the controller code, and every later device,
		// config and database call in this class goes through it.
		mc = MCFacade.Instance();
		// Hides the navigation bar at once; onWindowFocusChanged applies the full immersive flags
		// when the window gains focus.
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(uiOptions);
		if (!istest) {
			try {
				// The device is enumerated and its interface found first, because it can only be
				// opened once permission is held.
				USBHost.Instance().myUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
				USBHost.Instance().enumerateDevice();
				USBHost.Instance().findInterface();
				USBHost.Instance().SetShowErrorHandler(showErrorHandler);
				// With permission already granted, the device is opened and configured here.
				// Otherwise a permission request is broadcast, and mUsbReceiver runs the same
				// three steps when the user grants it.
				if (USBHost.Instance().myUsbManager.hasPermission(USBHost.Instance().myUsbDevice)) {
					USBHost.Instance().openDevice();
					USBHost.Instance().assignEndpoint();
					USBHost.Instance().SetBaud();
				} else {
					PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0,
							new Intent(ACTION_USB_PERMISSION), 0);
					USBHost.Instance().myUsbManager.requestPermission(USBHost.Instance().myUsbDevice, mPermissionIntent);
					IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
					registerReceiver(mUsbReceiver, filter);
				}
			} catch (Exception e) {
				// A USB setup failure is only logged, and startup continues.
				Log.i("onCreate", "error");
			}
		}
		/* 创建AlertDialog */
		dialogSynchronizing = new AlertDialog.Builder(MainActivity.this).setTitle("提示").setMessage("正在进行同步")
				.create();
		// Both dialogs are built once and reused: dialogSynchronizing by serverHandler and
		// dialogUSBError by showErrorHandler.
		dialogSynchronizing.setCanceledOnTouchOutside(false);
		dialogUSBError = new AlertDialog.Builder(MainActivity.this).setTitle("提示").setMessage("USB设备异常").create();
		dialogUSBError.setCanceledOnTouchOutside(false);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float phoneHeight = (dm.heightPixels * dm.density);
		// Only the layout depends on density. TV density picks activity_main_td_8 and every other
		// density picks activity_main_td_8_c4; both branches set isSmallScreen.
		if (dm.densityDpi == DisplayMetrics.DENSITY_TV) {
			setContentView(R.layout.activity_main_td_8);
			isSmallScreen = true;
		} else {
			setContentView(R.layout.activity_main_td_8_c4);
			isSmallScreen = true;
		}
		FDMFactory factory = new FDMFactory();
		// Init has to run before any config read. The SetAppCfg calls below copy FDMSys.xml values
		// into the runtime settings.
		mc.Init(this, factory, "FDMSys.xml");
		mc.SetDebug(false, 0);
		mainView = (MainView) this.findViewById(R.id.buttonc7);
		mc.SetSysCfgStream("FDMSys.xml");
		try {
			// Forces deviceAmount to 200 before SetDevPool reads it at the end of this block. The
			// ReadNowData scan also walks addresses 1 to 200.
			mc.SetSysCfgAttr("deviceAmount", "200");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		mc.SetAppCfg(AppCfgParms.BUSMAX, mc.GetSysCfgNode("busMax"));
		mc.SetAppCfg(AppCfgParms.BUSAMOUNT, mc.GetSysCfgNode("busAmount"));
		mc.SetAppCfg(AppCfgParms.SYNCALARM, mc.GetSysCfgNode("syncAlarm"));
		mc.SetAppCfg(AppCfgParms.DEMO, mc.GetSysCfgNode("demo"));
		mc.SetAppCfg(AppCfgParms.POOLINVL, mc.GetSysCfgNode("poolInvl"));
		mc.SetAppCfg(AppCfgParms.FAULTTESTINVL, mc.GetSysCfgNode("faultTestInvl"));
		mc.SetAppCfg(AppCfgParms.FAULTCNT, mc.GetSysCfgNode("faultTestCnt"));
		mc.SetDevPool(mc.GetSysCfgNode("deviceAmount"));
		try {
			// When OpenDataBase returns false, every table and the exception-events view are
			// created. An exception here is only printed.
			if (!mc.OpenDataBase("mc.db")) {
				ExceptionEvents.ee.CreateTable();
				PhyDevices.pd.CreateTable();
				Users.u.CreateTable();
				Positions.p.CreateTable();
				Linkage.lin.CreateTable();
				Area.area.CreateTable();
				UIPositions.p.CreateTable();
				ExceptionEventsView.eev.CreateView();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		FDMCTL ctl = new FDMCTL();

		// The reset, light and receive handlers are registered before any device reload or monitor
		// start. They carry controller events back to this activity on the UI thread.
		ctl.SetResetHandler(ResetHandler);
		mc.SetLightHandler(handlerLightOn);
		mc.SetCTL(ctl);
		// Received frames reach handlerReceiveData, which passes them to ReceiveData to register
		// newly found devices.
		mc.SetHandler(handlerReceiveData);
		if (isSmallScreen) {
			((FDMCTL) mc.GetCTL()).setSmallScreen(true);
		}
		linearLayout1 = (LinearLayout) this.findViewById(R.id.linearlayout1);
		tvdate = (TextView) this.findViewById(R.id.textviewdate);
		tvSelfTest = (TextView) findViewById(R.id.textviewselftest);
		tvUSBState = (TextView) findViewById(R.id.textviewusbstate);
		tvUSBState.setVisibility(View.INVISIBLE);
		tvip = (TextView) findViewById(R.id.textviewip);
		tvAutoFind = (TextView) findViewById(R.id.textviewautofind);
		tvFirstLine = (TextView) findViewById(R.id.textviewfirstLine);
		wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		buttonShowGroup = (ImageView) findViewById(R.id.imgshowgroup);
		buttonShowGroup.setOnClickListener(new OnClickListener() {
			// Switches the side list to groups. It rebuilds busNoItems from the UIPositions group
			// table, collects each group's nodes from the loop cards, and selects the first real
			// group.
			public void onClick(View v) {
				buttonShowGroup.setImageDrawable(getResources().getDrawable(R.drawable.showgroup1g));
				buttonShowBus.setImageDrawable(getResources().getDrawable(R.drawable.showbus1w));
				mainView.groups.clear();
				mainView.showGroup = true;
				linearLayout1.removeAllViews();
				busNoButtons.clear();
				busNoItems.clear();
				BusAndFault tempitem = new BusAndFault(MainActivity.this, null);
				tempitem.SetBusNo("监视器:");
				tempitem.SetTextFault("0");
				tempitem.SetTextAlarm("0");
				tempitem.SetTotal("-");
				busNoItems.add(tempitem);
				linearLayout1.addView(tempitem);
				/*
				 * 获取群组信息
				 */
				Cursor cursor = UIPositions.p.LoadGroupNo();
				// hasUnDef and baseGroup are reset before the rows are rebuilt, so a previous
				// group view leaves nothing behind.
				hasUnDef = false;
				mainView.baseGroup = 0;
				while (cursor.moveToNext()) {
					Date date = new Date();
					Group group = new Group();
					group.setGroupNo(cursor.getInt(cursor.getColumnIndex("GroupNo")));
					group.setTotal(cursor.getInt(cursor.getColumnIndex("count")));
					if (group.getGroupNo() != 0) {
						// Each row of the group gives a bus number and a UI position. The node is
						// taken from that bus's loop card map, keyed by the same UI position
						// ReloadDevices uses.
						Cursor c = UIPositions.p.LoadByGroupNo(group.getGroupNo());
						while (c.moveToNext()) {
							int busno = c.getInt(c.getColumnIndex("BusNo"));
							int uiposition = c.getInt(c.getColumnIndex("UIPosition"));
							{
								group.getDeviceNodes().add(
										((LoopCard) mc.GetDevice(busno, busno)).getDeviceNodes().get(uiposition));
							}
						}
						mainView.groups.put(group.getGroupNo(), group);
						BusAndFault baf = new BusAndFault(MainActivity.this, null);
						// The label and the numeric id are both set. The click handler and
						// RefreshFaultNum read the id back through GetBusNo.
						baf.SetBusNo("组" + group.getGroupNo());
						baf.SetBusNo(group.getGroupNo());
						baf.SetTextFault("0");
						baf.SetTextAlarm("0");
						baf.SetTotal("" + group.getTotal());
						// Clicking a group clears every row's highlight, marks this row, points
						// MainView at the group, and redraws.
						baf.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								for (int i = 0; i < busNoItems.size(); i++) {
									busNoItems.get(i).setBackgroundColor(Color.alpha(100));
								}
								mainView.baseGroup = ((BusAndFault) v).GetBusNo();
								mainView.ClearLastStatue(basebusNo);
								((BusAndFault) v).setBackgroundColor(Color.LTGRAY);
								RefreshDev();
							}
						});
						linearLayout1.addView(baf);
						busNoItems.add(baf);
					} else {
						// Group 0 gets a label row with no click handler, so ungrouped devices
						// cannot be selected as a group.
						hasUnDef = true;
						BusAndFault baf = new BusAndFault(MainActivity.this, null);
						baf.SetBusNo("未分组");
						baf.SetTextFault("0");
						baf.SetTextAlarm("0");
						baf.SetTotal("" + group.getTotal());
						linearLayout1.addView(baf);
						busNoItems.add(baf);
					}
				}
				// Selection rule: if an ungrouped row exists, the first real group is at index 2
				// and is chosen only when present; otherwise index 1 is chosen. For example, rows
				// [monitor, 未分组, 组3] select 组3, and rows [monitor, 未分组] select nothing.
				if (busNoItems.size() > 1) {
					if (hasUnDef) {
						if (busNoItems.size() > 2) {
							mainView.baseGroup = busNoItems.get(2).GetBusNo();
							busNoItems.get(2).setBackgroundColor(Color.LTGRAY);
						}
					} else {
						mainView.baseGroup = busNoItems.get(1).GetBusNo();
						busNoItems.get(1).setBackgroundColor(Color.LTGRAY);
					}
				}
				mainView.ClearStatue();
				mainView.invalidate();
			}
		});
		buttonShowBus = (ImageView) findViewById(R.id.imgshowbus);
		buttonShowBus.setOnClickListener(new OnClickListener() {
			// Returns to bus mode by rebuilding the bus rows with LoadBusNo and clearing
			// MainView's status.
			public void onClick(View v) {
				mainView.showGroup = false;
				LoadBusNo();
				mainView.ClearStatue();
				buttonShowGroup.setImageDrawable(getResources().getDrawable(R.drawable.showgroup1w));
				buttonShowBus.setImageDrawable(getResources().getDrawable(R.drawable.showbus1g));
				mainView.invalidate();
			}

		});
		buttonShowState = (ImageView) findViewById(R.id.imgshowstate);
		buttonShowState.setOnClickListener(new OnClickListener() {
			// Switches MainView between colouring by state and showing positions. The two icons
			// swap to mark the active mode.
			public void onClick(View v) {
				mainView.useState = true;
				mainView.invalidate();
				buttonShowPosition.setImageDrawable(getResources().getDrawable(R.drawable.showposition1w));
				buttonShowState.setImageDrawable(getResources().getDrawable(R.drawable.showstate1g));
			}

		});
		buttonShowPosition = (ImageView) findViewById(R.id.imgshowposition);
		buttonShowPosition.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mainView.useState = false;
				mainView.invalidate();
				buttonShowPosition.setImageDrawable(getResources().getDrawable(R.drawable.showposition1g));
				buttonShowState.setImageDrawable(getResources().getDrawable(R.drawable.showstate1w));
			}

		});
		if (isSmallScreen) {
			buttonnext = (ImageView) findViewById(R.id.imgnextone);
			buttonlast = (ImageView) findViewById(R.id.imglastone);
			buttonnext.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Moves the highlight forward and wraps to 0 past the end of the list
					// ErrorLevel selects. Example: with 3 faults and textIndex 2, one press gives
					// 3, which wraps to 0.
					textIndex++;
					if (ErrorLevel == 0) {
						if (textIndex >= alarms.size()) {
							textIndex = 0;
						}
					} else if (ErrorLevel == 1) {
						if (textIndex >= faults.size()) {
							textIndex = 0;
						}
					} else if (ErrorLevel == 2) {
						if (textIndex >= shields.size()) {
							textIndex = 0;
						}
					}
					// Redraws the panel at once through refreshErrorHandler instead of waiting for
					// ThrRefreshError's next 5 s pass.
					refreshErrorHandler.sendEmptyMessage(0);
				}
			});
			// The touch listeners only swap the pressed and released images. They return false so
			// the click listener still fires.
			buttonnext.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						buttonnext.setImageDrawable(getResources().getDrawable(R.drawable.nextone1g));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						buttonnext.setImageDrawable(getResources().getDrawable(R.drawable.nextone1w));
					}
					return false;
				}
			});
			buttonlast.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Previous does not wrap; at index 0 it stays at 0.
					textIndex--;
					if (textIndex < 0) {
						textIndex = 0;
					}
					refreshErrorHandler.sendEmptyMessage(0);
				}

			});
			buttonlast.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						buttonlast.setImageDrawable(getResources().getDrawable(R.drawable.lastone1g));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						buttonlast.setImageDrawable(getResources().getDrawable(R.drawable.lastone1w));
					}
					return false;
				}
			});
		}

		if (isSmallScreen) {
			buttonup = (ImageView) findViewById(R.id.imgup);
			buttonup.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// SetBitmap runs only when the page actually changes, but the four icons are
					// updated on every press.
					if (y != 0) {
						y = 0;
						x = 0;
						mainView.SetBitmap(x, y);
					}
					buttonup.setImageDrawable(getResources().getDrawable(R.drawable.up1g));
					buttondown.setImageDrawable(getResources().getDrawable(R.drawable.down1w));
					buttondown2.setImageDrawable(getResources().getDrawable(R.drawable.down2w));
					buttondown3.setImageDrawable(getResources().getDrawable(R.drawable.down3w));
				}
			});
			buttondown = (ImageView) findViewById(R.id.imgdown);
			buttondown.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (y != 194) {
						y = 194;
						x = 5;
						mainView.SetBitmap(x, y);
					}
					buttonup.setImageDrawable(getResources().getDrawable(R.drawable.up1w));
					buttondown.setImageDrawable(getResources().getDrawable(R.drawable.down1g));
					buttondown2.setImageDrawable(getResources().getDrawable(R.drawable.down2w));
					buttondown3.setImageDrawable(getResources().getDrawable(R.drawable.down3w));
				}
			});
			buttondown2 = (ImageView) findViewById(R.id.imgdown2);
			buttondown2.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (y != 388) {
						y = 388;
						x = 10;
						mainView.SetBitmap(x, y);
					}
					buttonup.setImageDrawable(getResources().getDrawable(R.drawable.up1w));
					buttondown.setImageDrawable(getResources().getDrawable(R.drawable.down1w));
					buttondown2.setImageDrawable(getResources().getDrawable(R.drawable.down2g));
					buttondown3.setImageDrawable(getResources().getDrawable(R.drawable.down3w));
				}
			});
			buttondown3 = (ImageView) findViewById(R.id.imgdown3);
			buttondown3.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (y != 582) {
						y = 582;
						x = 15;
						mainView.SetBitmap(x, y);
					}
					buttonup.setImageDrawable(getResources().getDrawable(R.drawable.up1w));
					buttondown.setImageDrawable(getResources().getDrawable(R.drawable.down1w));
					buttondown2.setImageDrawable(getResources().getDrawable(R.drawable.down2w));
					buttondown3.setImageDrawable(getResources().getDrawable(R.drawable.down3g));
				}
			});
			buttonshowalarm = (ImageView) findViewById(R.id.imgshowalarm);
			buttonshowalarm.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Changing the filter updates the column header, resets the highlight to the
					// first entry and records the level. The panel text itself changes on the next
					// refreshErrorHandler run.
					tvErrorTitle.setText(String.format("%-3s", "总线") + String.format("%-4s", "地址")
							+ String.format("%-13s", "RQC") + String.format("%-25s", "报警内容")
							+ String.format("%-18s", "发生时间") + "安装位置");
					ErrorLevel = 0;
					textIndex = 0;
					buttonshowalarm.setImageDrawable(getResources().getDrawable(R.drawable.showalarm1g));
					buttonshowfault.setImageDrawable(getResources().getDrawable(R.drawable.showfault1w));
					buttonshowshield.setImageDrawable(getResources().getDrawable(R.drawable.showshield1w));
				}
			});
			buttonshowfault = (ImageView) findViewById(R.id.imgshowfault);
			buttonshowfault.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					tvErrorTitle.setText(String.format("%-3s", "总线") + String.format("%-4s", "地址")
							+ String.format("%-13s", "RQC") + String.format("%-25s", "故障内容")
							+ String.format("%-18s", "发生时间") + "安装位置");
					ErrorLevel = 1;
					textIndex = 0;
					buttonshowalarm.setImageDrawable(getResources().getDrawable(R.drawable.showalarm1w));
					buttonshowfault.setImageDrawable(getResources().getDrawable(R.drawable.showfault1g));
					buttonshowshield.setImageDrawable(getResources().getDrawable(R.drawable.showshield1w));
				}
			});
			buttonshowshield = (ImageView) findViewById(R.id.imgshowshield);
			buttonshowshield.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					tvErrorTitle.setText(String.format("%-3s", "总线") + String.format("%-4s", "地址")
							+ String.format("%-13s", "RQC") + String.format("%-25s", "屏蔽内容")
							+ String.format("%-18s", "发生时间") + "安装位置");
					ErrorLevel = 2;
					textIndex = 0;
					buttonshowalarm.setImageDrawable(getResources().getDrawable(R.drawable.showalarm1w));
					buttonshowfault.setImageDrawable(getResources().getDrawable(R.drawable.showfault1w));
					buttonshowshield.setImageDrawable(getResources().getDrawable(R.drawable.showshield1g));
				}
			});

			tvErrorInfo = (TextView) this.findViewById(R.id.textviewErrorInfo);
			tvErrorTitle = (TextView) this.findViewById(R.id.textviewErrorTitle);
			// The default header matches ErrorLevel 0, the alarm list.
			tvErrorTitle.setText(String.format("%-3s", "总线") + String.format("%-4s", "地址")
					+ String.format("%-13s", "RQC") + String.format("%-25s", "报警内容")
					+ String.format("%-18s", "发生时间") + "安装位置");
		}
		if (isSmallScreen) {
			NewButton8c buttonhelp = (NewButton8c) findViewById(R.id.imghelp);
			View line = findViewById(R.id.viewline);
			// With zhongxing true, the help button and its divider are hidden, but the listeners
			// below are still attached.
			if (zhongxing) {
				line.setVisibility(View.INVISIBLE);
				buttonhelp.setVisibility(View.INVISIBLE);
			}
			buttonhelp.setImg(getResources().getDrawable(R.drawable.help1g));
			buttonhelp.setText("帮助");
			buttonhelp.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			buttonhelp.setOnTouchListener(new OnTouchListener() {
				// Opens HelpActivity on release if the finger was down for more than 50 ms. The
				// empty click listener makes the view clickable while the touch listener does the
				// work.
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						pressdown = System.currentTimeMillis();
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if ((pressup - pressdown) > 50) {
							hascreate = true;
							Intent intent = new Intent();
							intent.setClass(MainActivity.this, HelpActivity.class);
							startActivity(intent);
						}
					}
					return false;
				}
			});
		} else {
			NewButton buttonhelp = (NewButton) findViewById(R.id.imghelp);
			View line = findViewById(R.id.viewline);
			if (zhongxing) {
				line.setVisibility(View.INVISIBLE);
				buttonhelp.setVisibility(View.INVISIBLE);
			}
			buttonhelp.setImg(getResources().getDrawable(R.drawable.help1g));
			buttonhelp.setText("帮助");
			buttonhelp.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			buttonhelp.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if ((pressup - pressdown) > 50) {
							hascreate = true;
							Intent intent = new Intent();
							intent.setClass(MainActivity.this, HelpActivity.class);
							startActivity(intent);
						}
					}
					return false;
				}
			});
		}
		if (isSmallScreen) {
			NewButton8c buttonsetting = (NewButton8c) findViewById(R.id.imgsetting);
			buttonsetting.setImg(getResources().getDrawable(R.drawable.setting1g));
			buttonsetting.setText("高级设置");
			buttonsetting.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			buttonsetting.setOnTouchListener(new OnTouchListener() {
				// A release after more than 50 ms opens LoginActivity as user super, unless
				// Algorithm.isFastDoubleClick reports a repeat. A successful login goes on to
				// SeniorManageActivity in onActivityResult. A hold longer than 15 000 ms also
				// opens PemissionActivity, so a 16 s hold starts both.
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						pressup = System.currentTimeMillis();
						if ((pressup - pressdown) > 50) {
							if (!Algorithm.isFastDoubleClick()) {
								hascreate = true;
								Intent intent = new Intent();
								intent.setClass(MainActivity.this, LoginActivity.class);
								intent.putExtra("username", "super");
								startActivityForResult(intent, ActivityJumpResult.Login.getValue());
							}
						}
						if ((pressup - pressdown) > 15000) {
							Intent intent = new Intent();
							intent.setClass(MainActivity.this, PemissionActivity.class);
							startActivity(intent);
						}
					}
					return false;
				}
			});
		} else {
			NewButton buttonsetting = (NewButton) findViewById(R.id.imgsetting);
			buttonsetting.setImg(getResources().getDrawable(R.drawable.setting1g));
			buttonsetting.setText("高级设置");
			buttonsetting.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			buttonsetting.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						pressup = System.currentTimeMillis();
						if ((pressup - pressdown) > 50) {
							if (!Algorithm.isFastDoubleClick()) {
								hascreate = true;
								Intent intent = new Intent();
								intent.setClass(MainActivity.this, LoginActivity.class);
								intent.putExtra("username", "super");
								startActivityForResult(intent, ActivityJumpResult.Login.getValue());
							}
						}
						if ((pressup - pressdown) > 15000) {
							Intent intent = new Intent();
							intent.setClass(MainActivity.this, PemissionActivity.class);
							startActivity(intent);
						}
					}
					return false;
				}
			});
		}
		if (isSmallScreen) {
			NewButton8c buttonmanage = (NewButton8c) findViewById(R.id.imgmanage);
			buttonmanage.setImg(getResources().getDrawable(R.drawable.manage1g));
			buttonmanage.setText("设备管理");
			buttonmanage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			buttonmanage.setOnTouchListener(new OnTouchListener() {
				// Opens ManageDevices2. Its result code 1 makes onActivityResult reload the
				// devices and resume monitoring; code 2 only resumes monitoring.
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if ((pressup - pressdown) > 50) {
							if (!Algorithm.isFastDoubleClick()) {
								hascreate = true;
								Intent intent = new Intent();
								intent.setClass(MainActivity.this, ManageDevices2.class);
								startActivityForResult(intent, ActivityJumpResult.DeviceManage.getValue());
							}
						}
					}
					return false;
				}
			});
		} else {
			NewButton buttonmanage = (NewButton) findViewById(R.id.imgmanage);
			buttonmanage.setImg(getResources().getDrawable(R.drawable.manage1g));
			buttonmanage.setText("设备管理");
			buttonmanage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			buttonmanage.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						pressdown = System.currentTimeMillis();
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if ((pressup - pressdown) > 50) {
							if (!Algorithm.isFastDoubleClick()) {
								hascreate = true;
								Intent intent = new Intent();
								intent.setClass(MainActivity.this, ManageDevices2.class);
								startActivityForResult(intent, ActivityJumpResult.DeviceManage.getValue());
							}
						}
					}
					return false;
				}
			});
		}
		if (isSmallScreen) {
			NewButton8c faultreset = (NewButton8c) findViewById(R.id.imgfaultrest);
			faultreset.setImg(getResources().getDrawable(R.drawable.faultreset1g));
			faultreset.setText("复位");
			faultreset.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			faultreset.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if ((pressup - pressdown) > 50) {
							if (!Algorithm.isFastDoubleClick()) {
								hascreate = true;
								Intent intent = new Intent();
								intent.setClass(MainActivity.this, LoginActivity.class);
								intent.putExtra("username", "sys");
								startActivityForResult(intent, ActivityJumpResult.FaultReset.getValue());
							}
						}
					}
					return false;

				}

			});
		} else {
			NewButton faultreset = (NewButton) findViewById(R.id.imgfaultrest);
			faultreset.setImg(getResources().getDrawable(R.drawable.faultreset1g));
			faultreset.setText("复位");
			faultreset.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			faultreset.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if ((pressup - pressdown) > 50) {
							if (!Algorithm.isFastDoubleClick()) {
								hascreate = true;
								Intent intent = new Intent();
								intent.setClass(MainActivity.this, LoginActivity.class);
								intent.putExtra("username", "sys");
								startActivityForResult(intent, ActivityJumpResult.FaultReset.getValue());
							}
						}
					}
					return false;
				}
			});
		}
		if (isSmallScreen) {
			NewButton8c buttonselect = (NewButton8c) findViewById(R.id.imghistiry);
			buttonselect.setImg(getResources().getDrawable(R.drawable.history1g));
			buttonselect.setText("历史记录");
			buttonselect.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			buttonselect.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if ((pressup - pressdown) > 50) {
							if (!Algorithm.isFastDoubleClick()) {
								hascreate = true;
								Intent intent = new Intent();
								intent.setClass(MainActivity.this, RecordListActivity.class);
								startActivityForResult(intent, ActivityJumpResult.Search.getValue());
							}
						}
					}
					return false;
				}
			});
		} else {
			NewButton buttonselect = (NewButton) findViewById(R.id.imghistiry);
			buttonselect.setImg(getResources().getDrawable(R.drawable.history1g));
			buttonselect.setText("历史记录");
			buttonselect.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			buttonselect.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if ((pressup - pressdown) > 50) {
							if (!Algorithm.isFastDoubleClick()) {
								hascreate = true;
								Intent intent = new Intent();
								intent.setClass(MainActivity.this, RecordListActivity.class);
								startActivityForResult(intent, ActivityJumpResult.Search.getValue());
							}
						}
					}
					return false;
				}
			});
		}
		if (isSmallScreen) {
			NewButton8c soundoff = (NewButton8c) findViewById(R.id.imgsoundoff);
			soundoff.setImg(getResources().getDrawable(R.drawable.soundoff1g));
			soundoff.setText("消音");
			soundoff.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			soundoff.setOnTouchListener(new OnTouchListener() {
				// Calls CTLAlarm(false, false) and SoundOffLed(true, false) on the controller at
				// once, with no login and no child activity.
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if ((pressup - pressdown) > 50) {
							((FDMCTL) mc.GetCTL()).CTLAlarm(false, false);
							((FDMCTL) mc.GetCTL()).SoundOffLed(true, false);
						}
					}
					return false;
				}
			});
		} else {
			NewButton soundoff = (NewButton) findViewById(R.id.imgsoundoff);
			soundoff.setImg(getResources().getDrawable(R.drawable.soundoff1g));
			soundoff.setText("消音");
			soundoff.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			soundoff.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if ((pressup - pressdown) > 50) {
							((FDMCTL) mc.GetCTL()).CTLAlarm(false, false);
							((FDMCTL) mc.GetCTL()).SoundOffLed(true, false);
						}
					}
					return false;
				}
			});
		}
		if (isSmallScreen) {
			NewButton8c confirmself = (NewButton8c) findViewById(R.id.imgselftest);
			confirmself.setImg(getResources().getDrawable(R.drawable.selftest1g));
			confirmself.setText("自检");
			confirmself.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			confirmself.setOnTouchListener(new OnTouchListener() {
				// Starts ThrSelfTest, then prints to the serial printer: a blank line, the first 8
				// characters of the guid, the software clock, and a completion line. These writes
				// run right after the thread starts, not after its colour steps finish, and
				// SelfTest is then sent to the controller.
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if ((pressup - pressdown) > 50) {
							hascreate = true;
							SerialPortPrinter.getSerialPortPrinter().Write(" \n");
							Thread selftest = new ThrSelfTest();
							selftest.start();
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							SerialPortPrinter.getSerialPortPrinter().Write(
									"设备ID:" + mc.GetSysCfgAttr("guid", "value").substring(0, 8) + "\n");
							SerialPortPrinter.getSerialPortPrinter().Write(" \n");
							SerialPortPrinter.getSerialPortPrinter().Write(dateFormat.format(date) + "\n");
							SerialPortPrinter.getSerialPortPrinter().Write(" \n");
							SerialPortPrinter.getSerialPortPrinter().Write("自检完成 \n");
							((FDMCTL) mc.GetCTL()).SelfTest();
						}
					}
					return false;
				}
			});
		} else {
			NewButton confirmself = (NewButton) findViewById(R.id.imgselftest);
			confirmself.setImg(getResources().getDrawable(R.drawable.selftest1g));
			confirmself.setText("自检");
			confirmself.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			confirmself.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if ((pressup - pressdown) > 50) {
							hascreate = true;
							SerialPortPrinter.getSerialPortPrinter().Write(" \n");
							Thread selftest = new ThrSelfTest();
							selftest.start();
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							SerialPortPrinter.getSerialPortPrinter().Write(
									"设备ID:" + mc.GetSysCfgAttr("guid", "value").substring(0, 8) + "\n");
							SerialPortPrinter.getSerialPortPrinter().Write(" \n");
							SerialPortPrinter.getSerialPortPrinter().Write(dateFormat.format(date) + "\n");
							SerialPortPrinter.getSerialPortPrinter().Write(" \n");
							SerialPortPrinter.getSerialPortPrinter().Write("自检完成 \n");
							((FDMCTL) mc.GetCTL()).SelfTest();
						}
					}
					return false;
				}
			});
		}
		if (isSmallScreen) {
			NewButton8c faultnow = (NewButton8c) findViewById(R.id.imgnow);
			faultnow.setImg(getResources().getDrawable(R.drawable.now1g));
			faultnow.setText("实时异常");
			faultnow.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			faultnow.setOnTouchListener(new OnTouchListener() {
				// isActivityOpen stops a second FaultNowActivity2 from opening. It is launched
				// with the ConfirmSelf request code, whose branch in onActivityResult only clears
				// that flag.
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if ((pressup - pressdown) > 50) {
							if (!Algorithm.isFastDoubleClick()) {
								hascreate = true;
								if (!isActivityOpen) {
									isActivityOpen = true;
									Intent intent = new Intent();
									intent.setClass(MainActivity.this, FaultNowActivity2.class);
									startActivityForResult(intent, ActivityJumpResult.ConfirmSelf.getValue());
								}
							}
						}
					}
					return false;

				}
			});
		} else {
			NewButton faultnow = (NewButton) findViewById(R.id.imgnow);
			faultnow.setImg(getResources().getDrawable(R.drawable.now1g));
			faultnow.setText("实时异常");
			faultnow.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				}
			});
			faultnow.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(Color.argb(255, 22, 127, 59));
						pressdown = System.currentTimeMillis();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
						pressup = System.currentTimeMillis();
						if ((pressup - pressdown) > 50) {
							if (!Algorithm.isFastDoubleClick()) {
								hascreate = true;
								if (!isActivityOpen) {
									isActivityOpen = true;
									Intent intent = new Intent();
									intent.setClass(MainActivity.this, FaultNowActivity2.class);
									startActivityForResult(intent, ActivityJumpResult.ConfirmSelf.getValue());
								}
							}
						}
					}
					return false;

				}
			});
		}
		ip = mc.GetSysCfgAttr("ip", "value");
		String protocol = mc.GetSysCfgAttr("protocol", "value");
		if (protocol.equals("默认")) {
		} else if (protocol.equals("利达")) {

		} else if (protocol.equals("尼特")) {

		}
		/**
		 * 生成GUID
		 */

		String rootpathString = Environment.getExternalStorageDirectory().getPath();
		// guid.txt on external storage holds the host id. If the file exists, its content is
		// adopted into the config while the config still says NULL. If not, a fresh random UUID is
		// written to the file and adopted the same way.
		String pathGuid = rootpathString + "/guid.txt";
		File txtGuid = new File(pathGuid);
		ip = mc.GetSysCfgAttr("ip", "value");
		if (txtGuid.exists()) {
			try {
				FileInputStream fin = new FileInputStream(pathGuid);
				int length = fin.available();
				byte[] buffer = new byte[length];
				fin.read(buffer);
				String res = EncodingUtils.getString(buffer, "UTF-8");
				fin.close();
				// The config is saved and reloaded so later GetSysCfgAttr calls see the new guid.
				// A launcher shortcut is requested only on this first adoption.
				if (mc.GetSysCfgAttr("guid", "value").equals("NULL")) {
					mc.SetSysCfgAttr("guid", res);
					mc.SaveSysCfg("FDMSys.xml");
					mc.SetSysCfgStream("FDMSys.xml");
					sendBroadcast(this.getShortcutToDesktopIntent(MainActivity.this));
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			// UUID.toString gives 36 characters, so a generated guid always has the 8-character
			// prefix shown as the host id.
			UUID guid = UUID.randomUUID();
			try {
				txtGuid.createNewFile();
				FileOutputStream fout = new FileOutputStream(pathGuid);
				byte[] bytes = guid.toString().getBytes();
				fout.write(bytes);
				fout.close();
				if (mc.GetSysCfgAttr("guid", "value").equals("NULL")) {
					mc.SetSysCfgAttr("guid", guid.toString());
					mc.SaveSysCfg("FDMSys.xml");
					mc.SetSysCfgStream("FDMSys.xml");
					sendBroadcast(this.getShortcutToDesktopIntent(MainActivity.this));
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		// Main-view refreshing starts before the bus list exists; its handler only calls
		// MainView.Refresh and invalidate.
		new ThrRefreshMainView().start();
		// Backs up the database to flash storage on every start.
		CopyDatabase();
		LoadBusNo();
		String batState = mc.GetSysCfgAttr("batState", "value");
		if (!istest) {
			try {
				((FDMCTL) MainActivity.mc.GetCTL()).Version();
				// These sleeps on the UI thread space out the version, time and type commands to
				// the controller. The last one waits a full second before the battery setting is
				// sent.
				Thread.sleep(50);
				((FDMCTL) MainActivity.mc.GetCTL()).ReadSystemTime(false);
				Thread.sleep(50);
				((FDMCTL) MainActivity.mc.GetCTL()).SetCTLType();
				Thread.sleep(1000);
				// batState Y sends "0" to BatAndType; any other value sends "1".
				if (batState.equals("Y")) {
					((FDMCTL) MCFacade.Instance().GetCTL()).BatAndType("0");
				} else {
					((FDMCTL) MCFacade.Instance().GetCTL()).BatAndType("1");
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}

		String path = rootpathString + "/password.txt";
		File txt = new File(path);
		if (txt.exists()) {
			try {
				FileInputStream fin = new FileInputStream(path);
				int length = fin.available();
				byte[] buffer = new byte[length];
				fin.read(buffer);
				String res = EncodingUtils.getString(buffer, "UTF-8");
				fin.close();
				// Every digit 0 to 9 that appears anywhere in password.txt is passed to
				// Users.u.Delete. Example: content "13" deletes "1" and "3". A missing file is
				// created empty, so nothing is deleted.
				for (int digit = 0; digit <= 9; digit++) {
					if (res.indexOf("" + digit) != -1) {
						Users.u.Delete("" + digit);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			try {
				txt.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// With password Y, the workers are not started here. The startup login returns through
		// onActivityResult, whose Login branch starts them while isFirstLoad is set. ThrSetTime
		// starts on both paths.
		if (MCFacade.Instance().GetSysCfgAttr("password", "value").equals("Y")) {
			Intent intent1 = new Intent();
			intent1.setClass(MainActivity.this, LoginActivity.class);
			intent1.putExtra("username", "sys");
			intent1.putExtra("isfirstload", true);
			isFirstLoad = true;
			startActivityForResult(intent1, ActivityJumpResult.Login.getValue());
			ThrSetTime setTime = new ThrSetTime();
			setTime.start();
		} else {
			ThrSetTime setTime = new ThrSetTime();
			setTime.start();
			// haskey must be Y before any monitoring starts. Otherwise KeyInputActivity is shown
			// and none of the worker threads run.
			if (mc.GetSysCfgAttr("haskey", "value").equals("Y")) {
				Thread run = new Thread() {
					public void run() {
						try {
							// Network setup runs off the UI thread. It starts a local WebServer on
							// port 8081, whose events reach serverHandler, and a websocket client
							// to the configured ip that identifies itself with the guid.
							ws = new WebServer(8081);
							ws.setHandler(serverHandler);
							ws.start();
							WebClient wc = new WebClient(new URI("ws://" + ip
									+ ":80/V160/v160websocket?" + mc.GetSysCfgAttr("guid", "value") + "&L200"),
									new Draft_17());
							wc.connect();
						} catch (IllegalStateException e1) {
							Log.i("connect", "connectfailed");
						} catch (URISyntaxException e) {
							e.printStackTrace();
						} catch (UnknownHostException e) {
							e.printStackTrace();
						}
					}
				};
				run.start();
				// The bus rows are rebuilt before the devices are reloaded, and before ThrRender
				// starts posting RefreshFaultNum, which indexes those rows.
				LoadBusNo();
				ReloadDevices();
				new ReadNowData().start();
				thrRender = new ThrRender();
				thrRender.start();
				if (isSmallScreen) {
					// ThrRefreshError writes into the panel views, which are looked up only on the
					// small-screen path.
					new ThrRefreshError().start();
				}
				new ThrLightDown().start();
				// The cloud upload runs only when hostid is non-null, not "NULL" and not empty.
				// Its failures are ignored.
				if (MCFacade.Instance().GetSysCfgAttr("hostid", "value") != null
						&& !"NULL".equals(MCFacade.Instance().GetSysCfgAttr("hostid", "value"))
						&& !"".equals(MCFacade.Instance().GetSysCfgAttr("hostid", "value"))) {
					try {
						BaiduCloud bc = BaiduCloud.getBaiduCloud();
						bc.setHandler(refreshErrorHandler);
						bc.Connect();
						bc.Upload();
					} catch (Exception e) {

					}
				}
			} else {
				Intent intent1 = new Intent();
				intent1.setClass(MainActivity.this, KeyInputActivity.class);
				startActivity(intent1);
			}
		}
	}

	public static String getMac() {
		// Reads the wlan0 hardware address by running cat on its sysfs file and returns the first
		// line, trimmed. It returns null when the command prints nothing or reading fails.
		String macSerial = null;
		String str = "";
		try {
			Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			for (; null != str;) {
				str = input.readLine();
				if (str != null) {
					macSerial = str.trim();// 去空格
					break;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return macSerial;
	}

	/**
	 * 加载总线列表
	 */
	private void LoadBusNo() {
		// Rebuilds the side list from scratch. Row 0 is the monitor row with "-" as its total, and
		// rows 1 to busAmount are the buses, so bus i sits at index i.
		linearLayout1.removeAllViews();
		busNoButtons.clear();
		busNoItems.clear();
		BusAndFault tempitem = new BusAndFault(MainActivity.this, null);
		tempitem.SetBusNo("监视器:");
		tempitem.SetTextFault("0");
		tempitem.SetTextAlarm("0");
		tempitem.SetTotal("-");
		busNoItems.add(tempitem);
		linearLayout1.addView(tempitem);
		// busAmount must parse as an integer; a non-numeric value throws NumberFormatException out
		// of this method.
		int busAmount = Integer.parseInt(mc.GetSysCfgAttr("busAmount", "value"));
		for (int i = 1; i <= busAmount; i++) {
			BusAndFault bf = new BusAndFault(MainActivity.this, null);
			bf.SetBusNo("总线 " + i + ":");
			bf.SetBusNo(i);
			if (i == 50) {
				bf.SetTextFault("0");
				bf.SetTextAlarm("0");
			} else {
				bf.SetTextFault("0");
				bf.SetTextAlarm("0");
			}
			// Clicking a bus highlights it, clears the old bus's MainView state, switches
			// basebusNo, empties nodes, and asks the new bus's loop card for its version through
			// ReadVersion.
			bf.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < busNoItems.size(); i++) {
						busNoItems.get(i).setBackgroundColor(Color.alpha(100));
					}
					((BusAndFault) v).setBackgroundColor(Color.LTGRAY);

					// ClearLastStatue receives the old bus number because it runs before basebusNo
					// is reassigned.
					mainView.ClearLastStatue(basebusNo);
					basebusNo = ((BusAndFault) v).GetBusNo();
					ClearDevices();
					RefreshDev();
					List<Integer> loopCardNo = new ArrayList<Integer>();
					loopCardNo.add(basebusNo);
					// Reset queues an interaction with the listed loop cards and Exec runs it.
					// ReloadDevices ends with the same pair.
					MCFacade.Instance().GetLoopCardInterHost().Reset(loopCardNo, new ReadVersion(), 30000, 666);
					MCFacade.Instance().GetLoopCardInterHost().Exec();
				}
			});
			linearLayout1.addView(bf);
			busNoItems.add(bf);
		}
		// The first bus row is highlighted by default. This needs busAmount of at least 1, because
		// index 1 does not exist otherwise.
		busNoItems.get(1).setBackgroundColor(Color.LTGRAY);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home are consumed so the console cannot be left with them. Other keys return
		// false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Re-applies immersive full screen each time focus returns, since the flags can be cleared
		// while the window lacks focus.
		if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 4.4及以上隐藏系统栏
			View decorView = getWindow().getDecorView();
			decorView
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 重新加载总线和设备，设备存储派发数据前的准备
	 * 
	 */
	public void ReloadDevices() {
		// Rebuilds every loop card's device map from the PhyDevices table. Each bus 1 to busAmount
		// first gets a LoopCard added and cleared. Each row then becomes a DeviceNode, built by
		// PMFactory from the type name in config key "m" + (TypeId >> 8).
		PMFactory factory = new PMFactory();
		PhyDevices phyDevices = new PhyDevices();
		Cursor cursor = phyDevices.LoadAllDevices();
		mainView.setDevices(nodes);
		for (int i = 1; i <= Integer.parseInt(MCFacade.Instance().GetSysCfgAttr("busAmount", "value")); i++) {
			mc.AddDevice(i, i, "LoopCard");
			((LoopCard) mc.GetDevice(i, i)).ClearDeviceNode();
		}

		while (cursor.moveToNext()) {
			phyDevices.UnPackRow(cursor);
			// Example: TypeId 0x2A05 gives 0x2A = 42, so the config key is "m42".
			String type = mc.GetSysCfgAttr("m" + (phyDevices.TypeId >> 8), "value");

			// A row whose type has no factory entry, or whose field copy throws, is skipped
			// without notice.
			try {
				DeviceNode deviceNode = factory.Factory(type);
				deviceNode.setType(type);
				deviceNode.shadowname = phyDevices.shadowName;
				deviceNode.setTypeID(phyDevices.TypeId);
				deviceNode.setAddress(phyDevices.Address);
				deviceNode.setBusNo(phyDevices.BusNo);
				deviceNode.setMacAddr(phyDevices.MacAddr);
				// A shielded device gets the current software clock as its shield time, in
				// yyyy-MM-dd HH:mm. ThrRefreshError shows that time in the shield list.
				deviceNode.shield = (phyDevices.getShield() == 1);
				if (deviceNode.shield) {
					deviceNode.shieldTime = dateFormatyd.format(date);
				}
				deviceNode.setDeviceDesc(phyDevices.getDeviceDesc());
				deviceNode.setDeviceNo(phyDevices.getDeviceNo());
				deviceNode.setErrorCount(phyDevices.getErrorCount());
				deviceNode.setUiPosition(phyDevices.getUiPosition());
				deviceNode.setGroupDesc(phyDevices.getGroupDesc());
				deviceNode.setGroupNo(phyDevices.getGroupNo());
				// The shown position is the group description followed directly by the device
				// description, with no separator.
				deviceNode.setPosition(phyDevices.getGroupDesc() + phyDevices.getDeviceDesc());
				/*
				 * 设备按总线按设备号存放
				 */
				((LoopCard) mc.GetDevice(deviceNode.getBusNo(), deviceNode.getBusNo())).AddDeviceNode(deviceNode);
				((LoopCard) mc.GetDevice(deviceNode.getBusNo(), deviceNode.getBusNo())).uiPositions
						.add(phyDevices.getUiPosition());
				/*
				 * 设备按总线按板卡号存放
				 */
				if (phyDevices.BusNo == basebusNo) {
					// Only nodes of the displayed bus go into nodes. Every node is also stored in
					// its loop card under its UI position, replacing any earlier node at that
					// position.
					nodes.put(phyDevices.getUiPosition(), deviceNode);
				}
				((LoopCard) mc.GetDevice(phyDevices.BusNo, phyDevices.BusNo)).getDeviceNodes().put(
						phyDevices.getUiPosition(), deviceNode);
			} catch (Exception e) {

			}
		}
		// After the pool refresh, the view is redrawn. Unless istest is set, the monitor starts
		// and the displayed bus is asked for its version.
		mc.RefreshDevPool();
		refreshDevHandler.sendEmptyMessage(0);
		if (!istest) {
			mc.MonitorRun();
			List<Integer> loopCardNo = new ArrayList<Integer>();
			loopCardNo.add(basebusNo);
			MCFacade.Instance().GetLoopCardInterHost().Reset(loopCardNo, new ReadVersion(), 30000, 666);
			MCFacade.Instance().GetLoopCardInterHost().Exec();
		}
	}

	/**
	 * 数据库复制到存储卡
	 * 
	 */
	public void CopyDatabase() {
		// Copies the app's mc.db to /storage/flash/database/mc.db, replacing any earlier copy, in
		// 1 KB reads. The toast appears only after the whole copy. Any error, including an
		// unwritable target, ends the method silently.
		File db = getDatabasePath("mc.db");

		try {
			if (db.exists()) {
				File databasePath = new File("/storage/flash/database");
				if (!databasePath.exists()) {
					databasePath.mkdir();
				}
				File destPath = new File("/storage/flash/database/mc.db");
				if (destPath.exists()) {
					destPath.delete();
				}
				destPath.createNewFile();
				// try-with-resources closes both streams even when a read or write fails.
				try (InputStream inStream = new FileInputStream(db); FileOutputStream out = new FileOutputStream(destPath)) {
					byte[] buffer = new byte[1024];
					int len;
					int size = 0;
					while ((len = inStream.read(buffer)) > 0) {
						out.write(buffer, 0, len);
						size += len;
					}
				}
				Toast.makeText(getApplicationContext(), "备份完成", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 清空设备类
	 * 
	 */
	public void ClearDevices() {
		// Empties only the displayed-bus map; the loop cards keep their nodes.
		nodes.clear();
	}

	/**
	 * 按固定列宽拼接一行异常信息
	 */
	private String ErrorInfo(String[] error) {
		// Columns are padded by character count: bus to 6, position to 7, MAC to 10, and content
		// plus value (joined first) to 24. Time and position follow unpadded, and a newline ends
		// the line. Example: "01","005","00001234","屏蔽","" gives "01" plus 4 spaces, "005" plus 4,
		// "00001234" plus 2, then "屏蔽" plus 22. The result is used as a lookup key, so a later
		// removal must rebuild it from identical fields.
		return String.format("%-6s", "" + error[0]) + String.format("%-7s", "" + error[1])
				+ String.format("%-10s", "" + error[2]) + String.format("%-24s", error[3] + error[4]) + error[5]
				+ error[6] + "\n";
	}

	@SuppressWarnings("unused")
	private class AutoFind extends Thread {
		/**
		 * Every 20 s posts to AutoFindHandler, so each loop card's auto-find state is synced on
		 * the UI thread.
		 */
		public void run() {
			while (!renderExit) {
				try {
					Thread.sleep(20000);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				AutoFindHandler.sendEmptyMessage(0);
			}
		}

	}

	// Scratch references for ReadNowData's scan, kept as fields.
	private DeviceNode dnrnd = null;
	private LoopCard lprnd = null;
	// Makes the USB error dialog appear once per activity instance; later errors only show the red
	// status text.
	private boolean isFirstOccur = true;
	// Set once ThrSetTime has parsed a valid controller time; it ends that thread's polling loop.
	private boolean timeRight = false;

	@SuppressWarnings("unused")
	private class ReadNowData extends Thread {
		/**
		 * Every 20 s it clears the controller's infoSend flag, copies a changed control state into
		 * ctlState, and walks map keys 1 to 200 of each bus. A pass sleeps 200 ms per key whether
		 * or not a node is there, so one bus takes at least 40 s.
		 */
		public void run() {
			while (!renderExit) {
				try {
					Thread.sleep(20000);
					if (((FDMCTL) MCFacade.Instance().GetCTL()).infoSend) {
						((FDMCTL) MCFacade.Instance().GetCTL()).infoSend = false;
					}
					if (((FDMCTL) MCFacade.Instance().GetCTL()).GetCtlState() != ((FDMCTL) MCFacade.Instance()
							.GetCTL()).ctlState) {
						((FDMCTL) MCFacade.Instance().GetCTL()).ctlState = ((FDMCTL) MCFacade.Instance().GetCTL())
								.GetCtlState();
					}
					for (int i = 1; i <= mc.GetBusAmount(); i++) {
						lprnd = (LoopCard) mc.GetDevice(i, i);
						// The keys checked are UI positions. Each node's own address drives the
						// reads and the parameter keys.
						for (int j = 1; j <= 200; j++) {
							if (lprnd.getDeviceNodes().containsKey(j)) {
								dnrnd = lprnd.getDeviceNodes().get(j);
								// A node flagged readMax triggers three reads (max, current data,
								// state) 50 ms apart. The flag is cleared first, so the reads run
								// once per request.
								if (dnrnd.readMax) {
									dnrnd.readMax = false;
									lprnd.ReadMax(dnrnd.getAddress());
									Thread.sleep(50);
									lprnd.ReadNowData(dnrnd.getAddress());
									Thread.sleep(50);
									lprnd.ReadState(dnrnd.getAddress());
									Thread.sleep(50);
								}
								boolean change = false;
								// Each node has 10 values at parameter keys 20736 + (address - 1)
								// * 10 + k; for example, address 3 uses keys 20756 to 20765. A
								// value counts as changed when the stored value was 0 and the new
								// one is not, or when the difference divided by the stored value
								// is above 0.05.
								for (int k = 0; k < 10; k++) {
									if (dnrnd.optValues[k] == 0) {
										if (lprnd.getMapParms()
												.get("" + (20736 + ((dnrnd.getAddress() - 1) * 10) + k)) != 0) {
											change = true;
										}
									} else if (Math.abs(lprnd.getMapParms()
											.get("" + (20736 + ((dnrnd.getAddress() - 1) * 10) + k))
											- dnrnd.optValues[k])
											/ dnrnd.optValues[k] > 0.05) {
										change = true;
									}
								}
								if (change) {
									dnrnd.dataChange = true;
								}
								// The new values are always copied back, so the next pass compares
								// against this one. This loop sets dataChange but does not clear
								// it.
								for (int k = 0; k < 10; k++) {
									lprnd.getDeviceNodes().get(j).optValues[k] = lprnd.getMapParms().get(
											"" + (20736 + ((dnrnd.getAddress() - 1) * 10) + k));
								}
							}
							Thread.sleep(200);
						}
					}
				} catch (InterruptedException e) {
					// An interrupt ends only the current pass; the while loop starts the next one.
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 定时刷新设备、故障数和时间显示
	 * 
	 */
	@SuppressWarnings("unused")
	private class ThrRender extends Thread {
		public void run() {
			// Once a second it redraws MainView, refreshes the per-row counts, and advances the
			// clock. Each handler runs on the UI thread.
			while (!renderExit) {
				refreshDevHandler.sendEmptyMessage(0);
				RefreshFaultNum.sendEmptyMessage(0);
				refreshdateHandler.sendEmptyMessage(0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class ThrLightDown extends Thread {
		public void run() {
			// Dims the screen after 30 000 ms without touches. lightDown makes the dim message go
			// out once per idle period; a touch or handlerLightOn clears it and resets ontouch.
			while (!renderExit) {
				if (System.currentTimeMillis() - ontouch > 30000) {
					if (!lightDown) {
						lightDown = true;
						handlerLightDown.sendEmptyMessage(0);
					}
				}
			}
		}
	}

	private class ThrRefreshMainView extends Thread {
		/**
		 * Every 1.5 s asks MainView to Refresh and redraw, independent of ThrRender's 1 s
		 * invalidate.
		 */
		public void run() {
			while (!renderExit) {
				refreshMainViewHandler.sendEmptyMessage(0);
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private class ThrSelfTest extends Thread {
		public void run() {
			// Suspends monitoring, then flashes the self-test overlay red, green and blue one
			// second apart before hiding it and opening SendMessageActivity. Monitoring resumes
			// only when that activity returns with TestAll.
			mc.MonitorSuspend();
			Message msg1 = new Message();
			msg1.arg1 = 1;
			selftesthandler.sendMessage(msg1);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Message msg2 = new Message();
			msg2.arg1 = 2;
			selftesthandler.sendMessage(msg2);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Message msg3 = new Message();
			msg3.arg1 = 3;
			selftesthandler.sendMessage(msg3);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Message msg4 = new Message();
			msg4.arg1 = 4;
			selftesthandler.sendMessage(msg4);
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, SendMessageActivity.class);
			intent.putExtra("message", "主机正在进行自检......");
			intent.putExtra("address", 0);
			intent.putExtra("busno", 0);
			startActivityForResult(intent, ActivityJumpResult.TestAll.getValue());
		}
	}

	private class ThrSetTime extends Thread {
		/**
		 * After a 5 s wait it requests the controller time. It then polls GetSystemTime until the
		 * answer is not "error", re-requesting after each failure. The answer is parsed as
		 * yyyyMMdd.HHmmss into the static date; a parse failure leaves date unchanged and ends the
		 * loop.
		 */
		public void run() {
			try {
				Thread.sleep(5000);
				if (!istest) {
					((FDMCTL) MainActivity.mc.GetCTL()).ReadSystemTime(false);
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				while (!timeRight) {
					if (!istest) {

						String datetime = ((FDMCTL) MainActivity.mc.GetCTL()).GetSystemTime();
						if (!datetime.equals("error")) {
							timeRight = true;
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd.HHmmss");
							date = sdf.parse(datetime);
						} else {
							((FDMCTL) MainActivity.mc.GetCTL()).ReadSystemTime(false);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The clock view is refreshed once at the end, whether or not parsing worked.
			refreshdateHandler.sendEmptyMessage(0);
		}
	}

	@SuppressWarnings("unused")
	private class ThrM2M extends Thread {
		/**
		 * Every 5 s gives each of the 10 M2M objects an alarm value of (20000000 + i), a comma and
		 * a random float, and sends it under ALARM_VALUE. Example: i = 3 gives "20000003,"
		 * followed by the float.
		 */
		public void run() {
			Random random = new Random();
			while (!renderExit) {
				for (int i = 0; i < 10; i++) {
					M2MClient.instance().getOpts()[i].setAlarmValue((20000000 + i) + "," + random.nextFloat());
					M2MClient.instance().getOpts()[i].send(ALARM_VALUE);
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	private class ThrReload extends Thread {
		/**
		 * Runs ReloadDevices off the UI thread after the Setting screen changes the bus amount.
		 */
		public void run() {
			ReloadDevices();
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	private class ThrRefreshError extends Thread {
		/**
		 * Every 5 s reconciles the alarm, fault and shield lines with controller and device state.
		 * A line is appended when its condition holds and the text lacks it, and removed from both
		 * text and list when the condition is gone. Any exception ends the current pass early, but
		 * the panel is still redrawn.
		 */
		public void run() {
			while (!renderExit) {
				try {
					// mainBoard flags 0, 1 and 2 produce host lines with bus 00, position 000 and
					// MAC 00000000. The backup-power line also needs batState Y.
					if (((FDMCTL) MCFacade.Instance().GetCTL()).mainBoard[0] == 1) {
						String[] strings = new String[] { String.format("%02d", 0), String.format("%03d", 0), "00000000", "主电故障",
								"", ((FDMCTL) mc.GetCTL()).happenTime, "" };
						if (textfault.indexOf(ErrorInfo(strings)) < 0) {
							textfault += ErrorInfo(strings);
							faults.add(ErrorInfo(strings));
						}
					} else {
						// A removal matches only if happenTime is the same as when the line was
						// added, because the time is part of the key.
						String[] strings = new String[] { String.format("%02d", 0), String.format("%03d", 0), "00000000", "主电故障",
								"", ((FDMCTL) mc.GetCTL()).happenTime, "" };
						if (textfault.indexOf(ErrorInfo(strings)) >= 0) {
							textfault = textfault.replace(ErrorInfo(strings), "");
							faults.remove(ErrorInfo(strings));
						}
					}

					if (((FDMCTL) MCFacade.Instance().GetCTL()).mainBoard[1] == 1
							&& MCFacade.Instance().GetSysCfgAttr("batState", "value").equals("Y")) {
						String[] strings = new String[] { String.format("%02d", 0), String.format("%03d", 0), "00000000", "备电故障",
								"", ((FDMCTL) mc.GetCTL()).happenTime, "" };
						if (textfault.indexOf(ErrorInfo(strings)) < 0) {
							textfault += ErrorInfo(strings);
							faults.add(ErrorInfo(strings));
						}
					} else {
						String[] strings = new String[] { String.format("%02d", 0), String.format("%03d", 0), "00000000", "备电故障",
								"", ((FDMCTL) mc.GetCTL()).happenTime, "" };
						if (textfault.indexOf(ErrorInfo(strings)) >= 0) {
							textfault = textfault.replace(ErrorInfo(strings), "");
							faults.remove(ErrorInfo(strings));
						}
					}
					if (((FDMCTL) MCFacade.Instance().GetCTL()).mainBoard[2] == 1) {
						String[] strings = new String[] { String.format("%02d", 0), String.format("%03d", 0), "00000000",
								"通信线短路故障", "", ((FDMCTL) mc.GetCTL()).happenTime, "" };
						if (textfault.indexOf(ErrorInfo(strings)) < 0) {
							textfault += ErrorInfo(strings);
							faults.add(ErrorInfo(strings));
						}
					} else {
						String[] strings = new String[] { String.format("%02d", 0), String.format("%03d", 0), "00000000",
								"通信线短路故障", "", ((FDMCTL) mc.GetCTL()).happenTime, "" };
						if (textfault.indexOf(ErrorInfo(strings)) >= 0) {
							textfault = textfault.replace(ErrorInfo(strings), "");
							faults.remove(ErrorInfo(strings));
						}
					}

					// Loop cards are checked by pool index. An offline card gives the 回路卡断路故障 line
					// and a connect fault gives the 回路卡短路故障 line. Otherwise both lines are removed
					// and the card's nodes are examined, so nodes of an offline or faulted card
					// are skipped on that pass.
					for (int i = 0; i < mc.GetDevPoolNum(); i++) {
						LoopCard dev = (LoopCard) MCFacade.Instance().GetDevByList(i);
						if (dev.getDevStat() == DeviceStat.Offline) {
							String[] strings = new String[] { String.format("%02d", dev.getBusNo()),
									String.format("%03d", 0), "00000000", "回路卡断路故障", "", dev.happenTime, "" };
							if (textfault.indexOf(ErrorInfo(strings)) < 0) {
								textfault += ErrorInfo(strings);
								faults.add(ErrorInfo(strings));
							}
						} else if (dev.getConnectFault()) {
							String[] strings = new String[] { String.format("%02d", dev.getBusNo()),
									String.format("%03d", 0), "00000000", "回路卡短路故障", "", dev.happenTime, "" };

							if (textfault.indexOf(ErrorInfo(strings)) < 0) {
								textfault += ErrorInfo(strings);
								faults.add(ErrorInfo(strings));
							}
						} else {
							String[] strings = new String[] { String.format("%02d", dev.getBusNo()),
									String.format("%03d", 0), "00000000", "回路卡断路故障", "", dev.happenTime, "" };

							if (textfault.indexOf(ErrorInfo(strings)) >= 0) {
								textfault = textfault.replace(ErrorInfo(strings), "");
								faults.remove(ErrorInfo(strings));

							}
							strings = new String[] { String.format("%02d", dev.getBusNo()),
									String.format("%03d", 0), "00000000", "回路卡短路故障", "", dev.happenTime, "" };
							if (textfault.indexOf(ErrorInfo(strings)) >= 0) {
								textfault = textfault.replace(ErrorInfo(strings), "");
								faults.remove(ErrorInfo(strings));
							}

							Iterator iter = dev.getDeviceNodes().entrySet().iterator();
							while (iter.hasNext()) {
								Map.Entry entry = (Map.Entry) iter.next();
								DeviceNode dn = (DeviceNode) entry.getValue();
								// A shielded node gets one shield line and no further checks. An
								// unshielded node loses its shield line and its 短路故障 line.
								if (dn.shield) {
									strings = new String[] { String.format("%02d", dev.getBusNo()),
											String.format("%03d", dn.getUiPosition()),
											String.format("%08d", dn.getMacAddr()), "屏蔽", "", dn.shieldTime,
											dn.getPosition() };
									if (textshield.indexOf(ErrorInfo(strings)) < 0) {
										Log.i("textshield",ErrorInfo(strings));
										textshield += ErrorInfo(strings);
										shields.add(ErrorInfo(strings));
									}
								} else {
									strings = new String[] { String.format("%02d", dev.getBusNo()),
											String.format("%03d", dn.getUiPosition()),
											String.format("%08d", dn.getMacAddr()), "屏蔽", "", dn.shieldTime,
											dn.getPosition() };
									if (textshield.indexOf(ErrorInfo(strings)) >= 0) {
										Log.i("textshield1",ErrorInfo(strings));
										textshield = textshield.replace(ErrorInfo(strings), "");
										shields.remove(ErrorInfo(strings));
									}
									strings = new String[] { String.format("%02d", dev.getBusNo()),
											String.format("%03d", dn.getUiPosition()),
											String.format("%08d", dn.getMacAddr()), "短路故障", "",
											dn.offlineTime, dn.getPosition() };
									if (textfault.indexOf(ErrorInfo(strings)) >= 0) {
										textfault = textfault.replace(ErrorInfo(strings), "");
										faults.remove(ErrorInfo(strings));
									}
									// A disconnected node gets its 断路故障 line and skips the channel
									// checks. A connected node loses that line and has channels 1
									// to 10 checked.
									if (dn.isDisconnect()) {
										strings = new String[] { String.format("%02d", dev.getBusNo()),
												String.format("%03d", dn.getUiPosition()),
												String.format("%08d", dn.getMacAddr()),
												"断路故障", "", dn.offlineTime,
												dn.getPosition() };
										if (textfault.indexOf(ErrorInfo(strings)) < 0) {
											textfault += ErrorInfo(strings);
											faults.add(ErrorInfo(strings));
										}
									} else {
										strings = new String[] { String.format("%02d", dev.getBusNo()),
												String.format("%03d", dn.getUiPosition()),
												String.format("%08d", dn.getMacAddr()),
												"断路故障", "", dn.offlineTime,
												dn.getPosition() };
										if (textfault.indexOf(ErrorInfo(strings)) >= 0) {
											textfault = textfault.replace(ErrorInfo(strings), "");
											faults.remove(ErrorInfo(strings));
										}
										for (int j = 1; j <= 10; j++) {
											String type = null;
											String unit = null;
											float ct = 0;
											// Temperature channels divide the raw value by 10 and
											// use ℃; every other type divides by 1 and uses mA.
											// Example: a raw 253 on a temperature channel shows as
											// 25.3℃.
											CHAttr chattr = dn.getCHAttr().get(j);
											if (chattr.chType == CHType.TEMPERATURE) {
												type = "温度";
												unit = "℃";
												ct = 10.0f;
											} else {
												type = "漏电";
												unit = "mA";
												ct = 1.0f;
											}
											// An alarm line needs ALARM state and a raw value
											// above 0. The value key is 20736 + (address - 1) * 10
											// + chNo - 1; for example, address 2, channel 3 gives
											// 20748.
											if (chattr.chStat == CHStat.ALARM
													&& dev.getMapParms().get(
															"" + (20736 + ((dn.getAddress() - 1) * 10) + chattr.chNo - 1)) > 0) {
												strings = new String[] {
														String.format("%02d", dev.getBusNo()),
														String.format("%03d", dn.getUiPosition()),
														String.format("%08d", dn.getMacAddr()),
														"通道" + chattr.chNo + "," + type + "," + "报警",
														dev.getMapParms().get(
																"" + (20736 + ((dn.getAddress() - 1) * 10)
																		+ chattr.chNo - 1))
																/ ct + unit, chattr.happenTime,
														dn.getPosition() };
												// 同一通道的报警只列一条（测量值随时在变）
												if (textalarm.indexOf(String.format("%-6s%-7s%-10s", strings[0], strings[1], strings[2]) + strings[3]) < 0) {
													// This thread never removes alarm lines; the
													// FaultReset branch of onActivityResult clears them.
													textalarm += ErrorInfo(strings);
													alarms.add(ErrorInfo(strings));
												}
											} else if (chattr.chStat == CHStat.BREAK) {
												strings = new String[] { String.format("%02d", dev.getBusNo()),
														String.format("%03d", dn.getUiPosition()),
														String.format("%08d", dn.getMacAddr()),
														"通道" + chattr.chNo + "," + type + "," + "接线断路", "",
														chattr.happenTime, dn.getPosition() };
												if (textfault.indexOf(ErrorInfo(strings)) < 0) {
													textfault += ErrorInfo(strings);
													faults.add(ErrorInfo(strings));
												}
											} else if (chattr.chStat == CHStat.SHORT) {
												strings = new String[] { String.format("%02d", dev.getBusNo()),
														String.format("%03d", dn.getUiPosition()),
														String.format("%08d", dn.getMacAddr()),
														"通道" + chattr.chNo + "," + type + "," + "接线短路", "",
														chattr.happenTime, dn.getPosition() };
												if (textfault.indexOf(ErrorInfo(strings)) < 0) {
													textfault += ErrorInfo(strings);
													faults.add(ErrorInfo(strings));
												}
											} else {
												strings = new String[] { String.format("%02d", dev.getBusNo()),
														String.format("%03d", dn.getUiPosition()),
														String.format("%08d", dn.getMacAddr()),
														"通道" + chattr.chNo + "," + type + "," + "接线断路", "",
														chattr.happenTime, dn.getPosition() };
												if (textfault.indexOf(ErrorInfo(strings)) >= 0) {
													textfault = textfault.replace(ErrorInfo(strings), "");
													faults.remove(ErrorInfo(strings));
												}
												strings = new String[] { String.format("%02d", dev.getBusNo()),
														String.format("%03d", dn.getUiPosition()),
														String.format("%08d", dn.getMacAddr()),
														"通道" + chattr.chNo + "," + type + "," + "接线短路", "",
														chattr.happenTime, dn.getPosition() };
												if (textfault.indexOf(ErrorInfo(strings)) >= 0) {
													textfault = textfault.replace(ErrorInfo(strings), "");
													faults.remove(ErrorInfo(strings));
												}
											}
										}

									}

								}
							}
						}
					}
				} catch (Exception e) {
				}
				// Redraws the panel after every pass, including a pass cut short by an exception.
				refreshErrorHandler.sendEmptyMessage(0);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	// Interaction used to query a loop card. LoopCardTask fills sendBuf with a read frame for
	// "0100" and "C8" and returns what GenReadFrameData returns, or 0 when the LoopCard factory
	// call fails. Profiler accepts a reply only if it succeeded, its third byte is 0x03, and its
	// first two bytes combine to 0x0100. Over and Receiver do nothing.
	private class ReadVersion implements ILoopCardInteraction {

		@Override
		public int LoopCardTask(byte[] sendBuf) {
			LoopCard lp;
			try {
				lp = (LoopCard) (MContext.Instance().GetFactory().Factory("LoopCard"));
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
			return MContext.Instance().getIProl().GenReadFrameData("0100", "C8", null, sendBuf);
		}

		@Override
		public void Over(boolean timeOut, Map<Integer, Boolean> loopCardInterStat) {

		}

		@Override
		public boolean Profiler(int busNo, int address, RecvResult result, int[] frameData) {
			return result == RecvResult.Success && frameData[2] == 0x03
					&& Algorithm.CombineTwoBytes(frameData[0], frameData[1]) == 0x0100;
		}

		@Override
		public void Receiver(int busNo, int address, RecvResult result, int[] frameData) {
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each ActivityJumpResult request code selects one branch, and most branches clear
		// isActivityOpen at the end.
		switch (ActivityJumpResult.GetActivityJumpResult(requestCode)) {
		case Setting:
			// For Setting, bit 8 is a flag while the other codes are exact matches. So 8 or 10
			// reload buses and devices, but only an exact 2 to 7 changes brightness; for example,
			// 10 reloads and leaves brightness as it was.
			if ((resultCode & 8) == 8) {
				LoadBusNo();
				mc.SetAppCfg(AppCfgParms.BUSAMOUNT, mc.GetSysCfgNode("busAmount"));
				ThrReload thrReloadLoopCard = new ThrReload();
				thrReloadLoopCard.start();
			}
			// Code 1 finishes the activity and stops the process.
			if (resultCode == 1) {
				finish();
				System.exit(0);
			}
			// Codes 2 to 7 each set a fixed window brightness, rising with the code.
			if (resultCode == 2) {
				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = 0.029411765f;
				window.setAttributes(lp);
			}
			if (resultCode == 3) {
				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = 0.05882353f;
				window.setAttributes(lp);
			}
			if (resultCode == 4) {
				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = 0.0882353f;
				window.setAttributes(lp);
			}
			if (resultCode == 5) {
				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = 0.11764706f;
				window.setAttributes(lp);
			}
			if (resultCode == 6) {
				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = 0.19607843f;
				window.setAttributes(lp);
			}
			if (resultCode == 7) {
				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.screenBrightness = 0.23529412f;
				window.setAttributes(lp);
			}
			isActivityOpen = false;
			break;
		case DeviceManage:
			// Code 1 reloads the devices before monitoring resumes; code 2 only resumes
			// monitoring.
			if (resultCode == 1) {
				ReloadDevices();
				mc.MonitorResume();
			} else if (resultCode == 2) {
				mc.MonitorResume();
			}
			isActivityOpen = false;
			break;
		case TestAll:
			// Resumes the monitoring that ThrSelfTest suspended.
			mc.MonitorResume();
			isActivityOpen = false;
			break;
		case FaultReset:
			// On success it resets controller faults and power, zeroes the alarm and fault
			// counters, then waits 4 s on a separate thread. After that it clears all three text
			// strings and lists and redraws the panel.
			if (resultCode == 1) {
				((FDMCTL) mc.GetCTL()).ResetAllFaults();
				((FDMCTL) mc.GetCTL()).PWRReset();
				mc.ResetFaultNum();
				mc.ResetAlarmNum();
				((FDMCTL) mc.GetCTL()).resetMonitorfault();
				Thread run = new Thread() {
					public void run() {
						try {
							Thread.sleep(4000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						MainActivity.textalarm = "";
						MainActivity.textfault = "";
						MainActivity.textshield = "";
						alarms.clear();
						faults.clear();
						shields.clear();
						refreshErrorHandler.sendEmptyMessage(0);
					}
				};
				run.start();
			}
			isActivityOpen = false;
			break;
		case SoundOff:
			isActivityOpen = false;
			// Only redraws MainView.
			RefreshDev();
			break;
		case ConfirmSelf:
			isActivityOpen = false;
			break;
		case Search:
			isActivityOpen = false;
			break;
		case Login:
			// A successful login at startup (isFirstLoad) starts the same network thread and
			// workers as onCreate's no-password path. A later login, from the settings button,
			// opens SeniorManageActivity, whose result comes back as Setting.
			if (resultCode == 1) {
				if (isFirstLoad) {
					if (mc.GetSysCfgAttr("haskey", "value").equals("Y")) {
						Thread run = new Thread() {
							public void run() {
								try {
									ws = new WebServer(8081);
									ws.setHandler(serverHandler);
									ws.start();
									WebClient wc = new WebClient(new URI("ws://" + ip
											+ ":80/V160/v160websocket?" + mc.GetSysCfgAttr("guid", "value") + "&L200"),
											new Draft_17());
									wc.connect();
								} catch (IllegalStateException e1) {
									Log.i("connect", "connectfailed");
								} catch (URISyntaxException e) {
									e.printStackTrace();
								} catch (UnknownHostException e) {
									e.printStackTrace();
								}
							}
						};
						run.start();
						// isFirstLoad is cleared so later logins go to the settings screen.
						isFirstLoad = false;
						LoadBusNo();
						ReloadDevices();
						new ReadNowData().start();
						thrRender = new ThrRender();
						thrRender.start();

						if (isSmallScreen) {
							ThrRefreshError thrRefreshError = new ThrRefreshError();
							thrRefreshError.start();
						}
						Thread light = new ThrLightDown();
						light.start();
					} else {
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, KeyInputActivity.class);
						startActivity(intent);
					}
				} else {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, SeniorManageActivity.class);
					startActivityForResult(intent, ActivityJumpResult.Setting.getValue());
				}
			}
			isActivityOpen = false;
			break;
		case FireOn:
			isActivityOpen = false;
			break;
		case FireCanel:
			// With code 1, sends FireCtl(false) to the controller.
			if (resultCode == 1) {
				((FDMCTL) mc.GetCTL()).FireCtl(false);
			}
			isActivityOpen = false;
			break;
		default:
			break;
		}
	}

	private String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
	}

	private Handler serverHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 0 asks whether to start a synchronisation; confirming calls ws.synchronize and
			// shows the progress dialog. Any other what closes that dialog and shows a finished
			// notice, whose button clears and redraws MainView.
			if (msg.what == 0) {
				AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).setTitle("提示")
						.setMessage("是否开始同步").setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Log.i("no", "no");
							}
						}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Log.i("ok", "ok");
								try {
									ws.synchronize();
									dialogSynchronizing.show();
								} catch (Exception e) {

								}
							}
						}).create();
				alertDialog.show();
			} else {
				dialogSynchronizing.cancel();
				AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).setTitle("提示").setMessage("同步结束")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mainView.ClearStatue();
								mainView.invalidate();
							}
						}).create();
				alertDialog.show();
			}
		}
	};
	public Handler selftesthandler = new Handler() {
		public void handleMessage(Message msg) {
			// arg1 1 brings the overlay to the front and shows it red, 2 turns it green, 3 blue,
			// and 4 hides it. ThrSelfTest sends them in that order.
			if (msg.arg1 == 1) {
				tvSelfTest.bringToFront();
				tvSelfTest.setVisibility(View.VISIBLE);
				tvSelfTest.setBackgroundColor(Color.RED);
			}
			if (msg.arg1 == 2) {
				tvSelfTest.setBackgroundColor(Color.GREEN);
			}
			if (msg.arg1 == 3) {
				tvSelfTest.setBackgroundColor(Color.BLUE);
			}
			if (msg.arg1 == 4) {
				tvSelfTest.setVisibility(View.INVISIBLE);
			}
		}
	};

	public Handler USBHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only logs the plug events 0x21 and 0x22.
			if (msg.arg1 == 0x21) {
				Log.i("USBHandler", "usb on!");
			} else if (msg.arg1 == 0x22) {
				Log.i("USBHandler", "usb off!");
			}
		}
	};

	/* 刷新故障个数 */
	private int error = 0;
	private int alarm = 0;
	// Scratch counters for RefreshFaultNum's group pass; startindex is the first busNoItems row
	// that holds a real group.
	private int startindex = 0;
	public Handler RefreshFaultNum = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// In bus mode, row i shows bus i's node count and the facade's alarm and fault
				// counts for that bus. The monitor row shows the controller's monitor fault count.
				if (!mainView.showGroup) {
					for (int i = 1; i <= mc.GetBusAmount(); i++) {
						busNoItems.get(i).SetTotal(((LoopCard) mc.GetDevice(i, i)).getDeviceNodes().size() + "");
						busNoItems.get(i).SetTextAlarm(mc.GetAlarmNum(i) + "");
						busNoItems.get(i).SetTextFault(mc.GetFaultNum(i) + "");
					}
					busNoItems.get(0).SetTextAlarm("-");
					busNoItems.get(0).SetTextFault(((FDMCTL) mc.GetCTL()).getMonitorfault() + "");
				} else {
					busNoItems.get(0).SetTextAlarm("-");
					busNoItems.get(0).SetTextFault(((FDMCTL) mc.GetCTL()).getMonitorfault() + "");
					// In group mode, the counts are summed over each group's nodes from hasfault
					// and hasalarm, and the ungrouped row shows "-". Index 1 is the ungrouped row
					// when group 0 was the first row buttonShowGroup built.
					if (hasUnDef) {
						startindex = 2;
						busNoItems.get(1).SetTextAlarm("-");
						busNoItems.get(1).SetTextFault("-");
					} else {
						startindex = 1;
					}
					for (int i = startindex; i < busNoItems.size(); i++) {
						error = 0;
						alarm = 0;
						// Example: a group of 4 nodes with one hasfault and two hasalarm shows 2
						// alarms and 1 fault.
						for (int j = 0; j < mainView.groups.get(busNoItems.get(i).GetBusNo()).getDeviceNodes().size(); j++) {
							if (mainView.groups.get(busNoItems.get(i).GetBusNo()).getDeviceNodes().get(j).hasfault) {
								error++;
							}
							if (mainView.groups.get(busNoItems.get(i).GetBusNo()).getDeviceNodes().get(j).hasalarm) {
								alarm++;
							}
						}
						busNoItems.get(i).SetTextAlarm(alarm + "");
						busNoItems.get(i).SetTextFault(error + "");
					}
				}
			} catch (Exception e) {
				// Any exception ends this refresh and leaves the remaining rows as they were.
				return;
			}
		}
	};

	/* 更新时间 */
	private Date today = new Date();
	private int daytoday = 0;
	private int ipAddress = 0;
	private String rootpathString = Environment.getExternalStorageDirectory().getPath();
	// pemissionTime.txt on external storage, read by refreshdateHandler when the day changes.
	private String path = rootpathString + "/pemissionTime.txt";
	private File txtpemission = new File(path);
	private String res = "";
	public Handler refreshdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				today = new Date();
				Calendar C = Calendar.getInstance();
				// Wi-Fi is switched on whenever it is found off. The ip text is set once, and
				// retried while getIpAddress still gives 0.
				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
				}
				if (ipAddress == 0) {
					wifiInfo = wifiManager.getConnectionInfo();
					ipAddress = wifiInfo.getIpAddress();
					tvip.setText("ip:" + intToIp(ipAddress) + ", ");
				}
				// daytoday starts at 0, so the first tick records the day of month without running
				// the daily tasks.
				if (daytoday == 0) {
					daytoday = date.getDate();
				}
				// 每次调用时间加一秒
				date.setSeconds(date.getSeconds() + 1);
				// On a day change, exception records older than three months are deleted and the
				// permission stop time is checked. Date accepts month -2, so a February date gives
				// November of the year before.
				if (daytoday != date.getDate()) {
					daytoday = date.getDate();
					Date date3MonthAgo = new Date();
					date3MonthAgo.setYear(date.getYear());
					date3MonthAgo.setMonth((date.getMonth() - 3));
					date3MonthAgo.setDate(date.getDate());
					ExceptionEvents.ee.DeleteRecords(date3MonthAgo);

					/* 权限 */
					if (!txtpemission.exists()) {
						txtpemission.createNewFile();
					}
					FileInputStream fin = new FileInputStream(path);

					int length = fin.available();
					byte[] buffer = new byte[length];
					fin.read(buffer);
					res = EncodingUtils.getString(buffer, "UTF-8");
					fin.close();
					// An empty file means no limit. Otherwise the yyyy-MM-dd HH:mm:ss stop time is
					// compared with the device clock (today), not the software clock. Once it is
					// past, PemissionTimeUpActivity opens and haskey is saved as N, so the next
					// start shows KeyInputActivity.
					if (!res.equals("")) {
						Date stopTimeDate = dateFormat.parse(res);
						if (today.after(stopTimeDate)) {
							Intent intent = new Intent();
							intent.setClass(MainActivity.this, PemissionTimeUpActivity.class);
							startActivity(intent);
							try {
								MCFacade.Instance().SetSysCfgAttr("haskey", "N");
								MCFacade.Instance().SaveSysCfg("FDMSys.xml");
								MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				// The host id shown is the first 8 characters of the guid. A shorter guid throws,
				// and the catch then skips the clock update for that tick.
				if (MCFacade.Instance().GetSysCfgAttr("autofind", "value").equals("Y")) {
					tvAutoFind.setText("主机ID:" + mc.GetSysCfgAttr("guid", "value").substring(0, 8) + ",已启用自动发现");
				} else {
					tvAutoFind.setText("主机ID:" + mc.GetSysCfgAttr("guid", "value").substring(0, 8) + ",未启用自动发现");
				}
				tvdate.setText(dateFormat.format(date));
			} catch (Exception e) {

			}
		}
	};

	public Handler refreshDevHandler = new Handler() {
		public void handleMessage(Message msg) {
			// ThrRender, ThrRefreshDev and ReloadDevices post here to redraw MainView on the UI
			// thread.
			mainView.invalidate();
		}
	};

	public Handler showErrorHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// what 0 shows the red USB state and, once per instance, the USB error dialog.
				// what 1 hides the state, and what 3 enumerates and reopens the device. USBHost
				// gets this handler in onCreate.
				if (msg.what == 0) {
					tvUSBState.setTextColor(Color.RED);
					tvUSBState.setVisibility(View.VISIBLE);
					if (isFirstOccur) {
						isFirstOccur = false;
						dialogUSBError.show();
					}
				} else if (msg.what == 1) {
					tvUSBState.setVisibility(View.INVISIBLE);
				} else if (msg.what == 3) {
					USBHost.Instance().myUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
					USBHost.Instance().enumerateDevice();
					USBHost.Instance().findInterface();
					USBHost.Instance().openDevice();
					USBHost.Instance().assignEndpoint();
				}
			} catch (Exception e) {
				return;
			}
		}

	};

	public Handler AutoFindHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Aligns each loop card's auto-find mode with the autofind config, calling AutoFind
			// only when the mode changes. While auto-find is on and parameter "1562" differs from
			// devNum, devNum takes the new value, the MAC addresses are re-read, and detection
			// runs 100 ms later, with that sleep on the UI thread.
			for (int i = 1; i <= mc.GetBusAmount(); i++) {
				LoopCard dev = (LoopCard) mc.GetDevice(i, i);
				if (MCFacade.Instance().GetSysCfgAttr("autofind", "value").equals("Y")) {
					if (!dev.autofind) {
						dev.autofind = true;
						dev.AutoFind(true);
					}
				} else {
					if (dev.autofind) {
						dev.autofind = false;
						dev.AutoFind(false);
					}
				}
				if (dev.autofind && dev.getMapParms().get("1562") != dev.devNum) {
					dev.devNum = dev.getMapParms().get("1562");
					dev.ReadMacAddress(false);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					dev.Detection(false);
				}
			}
		}

	};

	public Handler ResetHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// A controller reset request opens the sys login with the FaultReset code, the same
			// path as the reset button.
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, LoginActivity.class);
			intent.putExtra("username", "sys");
			startActivityForResult(intent, ActivityJumpResult.FaultReset.getValue());
		}

	};

	public Handler refreshMainViewHandler = new Handler() {
		public void handleMessage(Message msg) {
			mainView.Refresh();
			mainView.invalidate();
		}

	};

	public Handler refreshErrorHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// Renders the list ErrorLevel picks: the full text, with the textIndex entry
				// highlighted in red, yellow or cyan, plus a first-line view of entry 0.
				tvErrorInfo.setSingleLine(false);
				if (ErrorLevel == 0) {
					spanAlarm = new SpannableString(textalarm);
					if (alarms.size() > 0 && textIndex < alarms.size()) {
						// The highlight goes on the entry's first occurrence in the text, so of
						// two identical lines the earlier one is marked. No highlight is drawn
						// when textIndex is past the end.
						spanAlarm.setSpan(new BackgroundColorSpan(Color.RED),
								textalarm.indexOf(alarms.get(textIndex)),
								textalarm.indexOf(alarms.get(textIndex)) + alarms.get(textIndex).length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						// "首条：" is 3 characters and each entry ends in a newline, so a span of
						// length + 2 covers the prefix and the entry without its newline.
						spanFirstAlarm = new SpannableString("首条：" + alarms.get(0));
						spanFirstAlarm.setSpan(new BackgroundColorSpan(Color.RED), 0, alarms.get(0).length() + 2,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						tvFirstLine.setText(spanFirstAlarm);
					}
					// An empty list blanks the first line, and the panel then shows the empty
					// text.
					if (alarms.size() == 0) {
						spanFirstAlarm = new SpannableString("");
						tvFirstLine.setText(spanFirstAlarm);
					}
					tvErrorInfo.setText(spanAlarm);
				} else if (ErrorLevel == 1) {
					spanFault = new SpannableString(textfault);
					if (faults.size() > 0 && textIndex < faults.size()) {
						spanFault.setSpan(new BackgroundColorSpan(Color.YELLOW),
								textfault.indexOf(faults.get(textIndex)),
								textfault.indexOf(faults.get(textIndex)) + faults.get(textIndex).length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						spanFirstFault = new SpannableString("首条：" + faults.get(0));
						spanFirstFault.setSpan(new BackgroundColorSpan(Color.YELLOW), 0, faults.get(0).length() + 2,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						tvFirstLine.setText(spanFirstFault);
					}
					if (faults.size() == 0) {
						spanFirstFault = new SpannableString("");
						tvFirstLine.setText(spanFirstFault);
					}
					tvErrorInfo.setText(spanFault);

				} else {
					spanShield = new SpannableString(textshield);
					if (shields.size() > 0 && textIndex < shields.size()) {
						spanShield.setSpan(new BackgroundColorSpan(Color.CYAN),
								textshield.indexOf(shields.get(textIndex)),
								textshield.indexOf(shields.get(textIndex)) + shields.get(textIndex).length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						spanFirstShield = new SpannableString("首条：" + shields.get(0));
						spanFirstShield.setSpan(new BackgroundColorSpan(Color.CYAN), 0,
								shields.get(0).length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						tvFirstLine.setText(spanFirstShield);
					}
					if (shields.size() == 0) {
						spanFirstShield = new SpannableString("");
						tvFirstLine.setText(spanFirstShield);
					}
					tvErrorInfo.setText(spanShield);
				}
			} catch (Exception e) {
				return;
			}
		}
	};

	public Handler handlerLightDown = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				// Dims to 10 of 255 brightness steps; a touch or handlerLightOn restores full
				// brightness.
				lp.screenBrightness = 10 / (float) 255;
				window.setAttributes(lp);
			} catch (Exception e) {
				return;
			}
		}

	};
	public Handler handlerLightOn = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Restores full brightness and restarts the idle timer, the same as a touch. The
			// controller triggers it through SetLightHandler.
			lightDown = false;
			ontouch = System.currentTimeMillis();
			Window window = getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.screenBrightness = 255 / (float) 255;
			window.setAttributes(lp);
		}

	};

	public Handler handlerReceiveData = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be an MCEvent; it is handed to ReceiveData on the UI thread.
			MCEvent me = (MCEvent) msg.obj;
			ReceiveData(me);
		}

	};
	// Minute-precision format used for shield times.
	private SimpleDateFormat dateFormatyd = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private PMFactory factory = new PMFactory();

	public void ReceiveData(MCEvent me) {
		// uistart is shared by every slot in one call, so positions handed out while handling one
		// frame keep increasing and are not searched again from 1.
		int uistart = 1;
		int typeId = 0;
		int mac = 0;
		String type2 = "";
		// Handles frames whose first two bytes combine to 0x0200 and that are longer than 100
		// entries. For each of 100 slots: a nonzero MAC in loop-card parameter 2048 + i that
		// PhyDevices does not yet hold, with a nonzero type word, becomes a saved PhyDevices row
		// and a new DeviceNode at address i + 1.
		if (Algorithm.CombineTwoBytes(me.frameData[0], me.frameData[1]) == 0x0200) {
			if (me.frameData.length > 100) {
				for (int i = 0; i < 100; i++) {
					mac = ((LoopCard) mc.GetDevice(me.busNo, me.busNo)).getMapParms().get(2048 + i + "");
					if (mac != 0) {
						if (!PhyDevices.pd.HasDev(mac)) {
							// Slot i's type word is bytes 5 + 2i and 6 + 2i; for example, slot 3
							// reads bytes 11 and 12 and becomes address 4.
							if (Algorithm.CombineTwoBytes(me.frameData[5 + 2 * i], me.frameData[5 + 2 * i + 1]) != 0) {
								typeId = Algorithm.CombineTwoBytes(me.frameData[5 + 2 * i], me.frameData[5 + 2 * i + 1]);
								// The high byte must lie in 0x28 to 0x33 inclusive, which is 40 to
								// 51 as the decimal suffix of the config key.
								if ((typeId >> 8 & 0xFF) <= 0x33 && (typeId >> 8 & 0xFF) >= 0x28) {
									type2 = mc.GetSysCfgAttr("m" + (typeId >> 8 & 0xFF), "value");
									if (((LoopCard) mc.GetDevice(me.busNo, me.busNo)).getMapParms().get(
											2048 + i + "") != 0) {

										PhyDevices pd = new PhyDevices();
										pd.setAddress(i + 1);
										pd.setBusNo(me.busNo);
										pd.setMacAddr(((LoopCard) mc.GetDevice(me.busNo, me.busNo))
												.getMapParms().get(2048 + i + ""));
										pd.setTypeId(typeId);
										pd.SaveDevice();
										DeviceNode dn = factory.Factory(type2);
										dn.setBusNo(pd.BusNo);
										dn.setAddress(i + 1);
										dn.setMacAddr(pd.getMacAddr());
										dn.setTypeID(pd.getTypeId());
										// A saved position for this MAC is reused only if it is on
										// the same bus. It then supplies the UI position, group
										// and descriptions.
										c = UIPositions.p.ResearchPosition(pd.MacAddr);
										if (c.moveToNext()) {
											if (c.getInt(c.getColumnIndex("BusNo")) == pd.BusNo) {
												dn.setUiPosition(c.getInt(c.getColumnIndex("UIPosition")));
												dn.setGroupNo(c.getInt(c.getColumnIndex("GroupNo")));
												dn.setGroupDesc(c.getString(c.getColumnIndex("GroupDesc")));
												dn.setDeviceNo(c.getInt(c.getColumnIndex("DeviceNo")));
												dn.setDeviceDesc(c.getString(c.getColumnIndex("DeviceDesc")));
												dn.setPosition(dn.getGroupDesc() + dn.getDeviceDesc());
											} else {
												// Otherwise the first UI position from uistart that
												// JudgePosition reports unused on this bus is taken.
												// It is saved with statue -1 and group 0 and added
												// to the loop card's uiPositions.
												while (true) {
													c1 = UIPositions.p.JudgePosition(pd.BusNo, uistart);
													if (!c1.moveToNext()) {
														c1.close();
														((LoopCard) mc.GetDevice(me.busNo, me.busNo)).uiPositions
																.add(uistart);
														UIPositions p = new UIPositions();
														p.setUiPosition(uistart);
														p.setStatue(-1);
														p.setGroupNo(0);
														p.setBusNo(pd.BusNo);
														p.setMacAddr(pd.MacAddr);
														// Only this branch calls Delete before SavePosition,
														// because ResearchPosition already found a row for
														// this MAC.
														p.Delete();
														p.SavePosition();
														pd.setUiPosition(uistart);
														dn.setUiPosition(uistart++);
														break;
													} else {
														uistart++;
														c1.close();
													}
												}
											}
										} else {
											while (true) {
												c1 = UIPositions.p.JudgePosition(pd.BusNo, uistart);
												if (!c1.moveToNext()) {
													c1.close();
													((LoopCard) mc.GetDevice(me.busNo, me.busNo)).uiPositions
															.add(uistart);
													UIPositions p = new UIPositions();
													p.setUiPosition(uistart);
													p.setStatue(-1);
													p.setGroupNo(0);
													p.setBusNo(pd.BusNo);
													p.setMacAddr(pd.MacAddr);
													p.SavePosition();
													pd.setUiPosition(uistart);
													dn.setUiPosition(uistart++);

													break;
												} else {
													uistart++;
													c1.close();
												}
											}
										}
										// The node type comes from config node "m" + (TypeId >>
										// 8), and the node is stored in its loop card under the
										// chosen UI position.
										c.close();
										String type = mc.GetSysCfgNode("m" + (pd.TypeId >> 8));
										dn.setType(type);
										((LoopCard) mc.GetDevice(dn.getBusNo(), dn.getBusNo())).getDeviceNodes().put(
												dn.getUiPosition(), dn);
									}

								}
							}
						}
					}
				}
			}
		}
	}

	private class ThrRefreshDev extends Thread {
		public void run() {
			refreshDevHandler.sendEmptyMessage(0);
		}
	}

	// Starts a short thread whose only step is posting to refreshDevHandler, so MainView is
	// redrawn on the UI thread after the current handler returns.
	public void RefreshDev() {
		ThrRefreshDev thrRefDev = new ThrRefreshDev();
		thrRefDev.start();
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Finishes opening the USB device once the permission broadcast says permission was
			// granted; a refusal does nothing.
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						USBHost.Instance().openDevice();
						USBHost.Instance().assignEndpoint();
						USBHost.Instance().SetBaud();
					}
				}
			}
		}
	};

	// 触屏事件监听
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch-down restores full brightness and resets the idle timer before normal
		// dispatch, so the touch still reaches the views.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lightDown = false;
			ontouch = System.currentTimeMillis();
			Window window = getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.screenBrightness = 255 / (float) 255;
			window.setAttributes(lp);
		}
		return super.dispatchTouchEvent(ev);
	}

	boolean signal = true;

	public Intent getShortcutToDesktopIntent(Context context) {
		// Builds a launcher INSTALL_SHORTCUT broadcast whose shortcut starts the given context's
		// class with MAIN and LAUNCHER. onCreate sends it only when the guid is first stored.
		Intent intent = new Intent();
		intent.setClass(context, context.getClass());
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// 指定要操作的是“快捷方式”的广播行为action:INSTALL_SHORTCUT
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 不允许重复创建
		shortcut.putExtra("duplicate", false);
		// 名字，直接使用应用名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		// 图标资源
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		// 关联程序
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		return shortcut;
	}

	public boolean hascreate = false;
}
