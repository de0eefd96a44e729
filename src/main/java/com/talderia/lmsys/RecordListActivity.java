/*
 * Exception-event history screen. The user picks optional start and end date-times in a dialog,
 * and ExceptionEventsView is queried into a list of ten rows per page. Select applies the range,
 * sizes the NewPage pager from the row count and draws page 1. Refresh, the IRefresh callback,
 * rebuilds the rows for any page. startTime and endTime are written by the dialog and read by
 * Select, and the list is first queried on creation with neither set.
 */
package com.talderia.lmsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.example.lmsys.R;
import com.talderia.controls.IRefresh;
import com.talderia.controls.NewPage;
import com.talderia.controls.RecordListItem;
import com.talderia.lm.entities.ExceptionEventsView;
import com.talderia.mcframe.MCFacade;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RecordListActivity extends Activity implements IRefresh {
	private EditText etStartTime;
	private EditText etEndTime;
	private Button buttonselect;
	private NewPage newpage;
	private LinearLayout linearLayout;
	private TextView tvExit;
	/**
	 * Null until picked in the dialog; Select puts its year-1 value in place of a null bound.
	 */
	private Calendar startTime;
	private Calendar endTime;
	private ExceptionEventsView eev = new ExceptionEventsView();
	/**
	 * Minute precision only; the dialog sets seconds to zero.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_record_list_small_td_8);

		etStartTime = (EditText) findViewById(R.id.editTextstarttime);
		etEndTime = (EditText) findViewById(R.id.editTextendtime);
		buttonselect = (Button) findViewById(R.id.buttonselect);
		newpage = (NewPage) findViewById(R.id.newpage1);
		linearLayout = (LinearLayout) findViewById(R.id.linearlayout1);
		tvExit = (TextView) findViewById(R.id.textViewexit);

		RecordListItem title = (RecordListItem) findViewById(R.id.recordlisttitle);
		String[] titleStrings = { "总线", "地址", "型号", "安装位置", "类型", "内容", "数据", "发生时间" };
		title.setTextViewTextAll(titleStrings);
		// The header reuses the row view. INVISIBLE keeps the checkbox's space, matching data
		// rows, which hide theirs the same way.
		title.getCheckBox().setVisibility(View.INVISIBLE);

		etStartTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowDateTimeDialog(true);
			}
		});
		etEndTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowDateTimeDialog(false);
			}
		});
		buttonselect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Select();
			}
		});
		tvExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// First query on opening, with both bounds unset.
		Select();
	}

	// 选择时间：date_time_dialog（日期+时间）
	private void ShowDateTimeDialog(final boolean isStart) {
		View view = LayoutInflater.from(this).inflate(R.layout.date_time_dialog, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		timePicker.setIs24HourView(true);
		// Reopening starts from the last chosen value for that bound; with none, the pickers keep
		// their default of the current date and time.
		Calendar c = isStart ? startTime : endTime;
		if (c != null) {
			datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		}
		new AlertDialog.Builder(this).setTitle(isStart ? "开始时间" : "结束时间").setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A new instance each time, so a stored bound is replaced and never
						// changed in place.
						Calendar c = Calendar.getInstance();
						c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
						if (isStart) {
							startTime = c;
							etStartTime.setText(df.format(c.getTime()));
						} else {
							endTime = c;
							etEndTime.setText(df.format(c.getTime()));
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	// 查询：未选的时间用1年表示不限
	private void Select() {
		// Only the year changes; the month, day and time stay at the present ones.
		Calendar none = Calendar.getInstance();
		none.set(Calendar.YEAR, 1);
		eev.setHappenedTimeStart(startTime != null ? startTime : none);
		eev.setHappenedTimeEnd(endTime != null ? endTime : none);
		// The pager is set up from the new count before drawing, so getPagetotal reflects the
		// current range.
		newpage.NewPageSetup(eev.GetCount());
		Refresh(1, newpage.getPagetotal());
	}

	@Override
	public void Refresh(int pagenow, int pagetotal) {
		// Rows are cleared even when no cursor comes back, which leaves the list empty.
		linearLayout.removeAllViews();
		// Offset comes from the 1-based page: page 3 reads rows 20 to 29.
		Cursor c = eev.GetData((pagenow - 1) * 10, 10);
		if (c == null) {
			return;
		}
		while (c.moveToNext()) {
			int typeId = c.getInt(c.getColumnIndex("TypeID"));
			// TypeID shifted right by 8 selects the config node: 0x0305 gives 3, so node m3 and
			// its desc attribute.
			String type = MCFacade.Instance().GetSysCfgAttr("m" + (typeId >> 8), "desc");
			String groupDesc = c.getString(c.getColumnIndex("GroupDesc"));
			String deviceDesc = c.getString(c.getColumnIndex("DeviceDesc"));
			float measValue = c.getFloat(c.getColumnIndex("MeasValue"));
			// A null type or location becomes an empty string. The location joins group and device
			// descriptions, and a measured value of exactly 0 shows as blank.
			String[] values = { c.getInt(c.getColumnIndex("BusNo")) + "",
					c.getInt(c.getColumnIndex("Address")) + "", type == null ? "" : type,
					(groupDesc == null ? "" : groupDesc) + (deviceDesc == null ? "" : deviceDesc),
					c.getString(c.getColumnIndex("ExceptionType")),
					c.getString(c.getColumnIndex("ExceptionContent")), measValue == 0 ? "" : measValue + "",
					c.getString(c.getColumnIndex("HappenedTime")) };
			RecordListItem item = new RecordListItem(RecordListActivity.this, null);
			item.setTextViewTextAll(values);
			item.getCheckBox().setVisibility(View.INVISIBLE);
			linearLayout.addView(item);
		}
		c.close();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && Build.VERSION.SDK_INT >= 19) {
			// Flags need API 19 and are reapplied on every focus gain.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch-down notifies the handler, when present, before normal dispatch.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (MCFacade.Instance().GetLightHandler() != null)
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
		}
		return super.dispatchTouchEvent(ev);
	}
}
