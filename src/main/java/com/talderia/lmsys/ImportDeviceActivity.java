/*
 * Bulk-loads installation positions from a comma-separated text file. ReadFile parses the file
 * named in the text box into the positions list. The import button refuses an empty list and
 * otherwise hands it to Import, which writes each entry to the Positions table and copies its
 * group and device data onto any matching node already loaded on a bus. The list is cleared after
 * each import, so importing again needs another read. Delete-all empties the table and leaves both
 * the list and the loaded nodes untouched.
 */
package com.talderia.lmsys;

import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.lmsys.R;
import com.talderia.lm.DeviceNode;
import com.talderia.lm.LoopCard;
import com.talderia.lm.entities.PhyDevices;
import com.talderia.lm.entities.Positions;
import com.talderia.mcframe.MCFacade;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 导入设备位置：文件每行一条，逗号分隔，字段顺序同WebServer.onMessage：
 * door_name,door_no,group_name,device_no,group_no,cust_no,device_name,device_style,device_type,project_name,project_no,status,record_at
 */
public class ImportDeviceActivity extends Activity {
	private EditText etFile;
	private Button buttonfileread;
	private Button buttonimport;
	private Button buttondeleteall;
	private TextView tvSelect;
	private TextView tvExit;
	private List<Positions> positions = new ArrayList<Positions>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_files_td_8);

		etFile = (EditText) findViewById(R.id.editTextfile);
		buttonfileread = (Button) findViewById(R.id.buttonfileread);
		buttonimport = (Button) findViewById(R.id.buttonimport);
		buttondeleteall = (Button) findViewById(R.id.buttondeleteall);
		tvSelect = (TextView) findViewById(R.id.textViewselect);
		tvExit = (TextView) findViewById(R.id.textViewexit);

		buttonfileread.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ReadFile(etFile.getText().toString().trim());
			}
		});
		buttonimport.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (positions.size() == 0) {
					Toast.makeText(getApplicationContext(), "请先读取文件", Toast.LENGTH_SHORT).show();
					return;
				}
				Import();
				Toast.makeText(getApplicationContext(), "导入完成", Toast.LENGTH_SHORT).show();
				// Shows the count before the clear on the next line; swapping the two lines would
				// always show 0.
				tvSelect.setText("已导入" + positions.size() + "条");
				positions.clear();
			}
		});
		buttondeleteall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Positions.p.DeleteAll();
				Toast.makeText(getApplicationContext(), "已全部删除", Toast.LENGTH_SHORT).show();
			}
		});
		tvExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void ReadFile(String fileName) {
		positions.clear();
		int lineNo = 0;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					lineNo++;
					// Blank lines are skipped but still counted, so the error message names the
					// real file line.
					if (line.trim().isEmpty()) {
						continue;
					}
					// The -1 limit keeps trailing empty fields, so a line ending in a comma still
					// yields 13 fields. A line with fewer than 13 fields throws
					// ArrayIndexOutOfBoundsException and is handled by the RuntimeException branch
					// below.
					String[] f = line.split(",", -1);
					Positions p = new Positions();
					p.setDeviceDesc(f[0]);
					// Only device_no may be empty, in which case it is read as 0. An empty or
					// space-padded value in the other numeric fields throws NumberFormatException;
					// for example " 5" is rejected, because fields are not trimmed.
					p.setDeviceNo(Integer.parseInt(f[1].equals("") ? "0" : f[1]));
					p.setGroupDesc(f[2]);
					p.setMacAddr(Integer.parseInt(f[3]));
					p.setGroupNo(Integer.parseInt(f[4]));
					p.setCustNo(f[5]);
					p.setDeviceName(f[6]);
					p.setDeviceStyle(f[7]);
					p.setDeviceType(f[8]);
					p.setProjectName(f[9]);
					p.setProjectNo(f[10]);
					p.setStatue(Integer.parseInt(f[11]));
					p.setEditTime(f[12]);
					positions.add(p);
				}
			} finally {
				br.close();
			}
			tvSelect.setText("已读取" + positions.size() + "条");
		} catch (java.io.IOException e) {
			tvSelect.setText("");
			Toast.makeText(getApplicationContext(), "文件读取失败", Toast.LENGTH_SHORT).show();
		} catch (RuntimeException e) {
			// One bad line discards every row read so far, so the import button then refuses until
			// a file parses completely.
			positions.clear();
			tvSelect.setText("");
			Toast.makeText(getApplicationContext(), "第" + lineNo + "行格式错误", Toast.LENGTH_SHORT).show();
		}
	}

	// 写入Positions，并更新已加载设备的安装位置（同WebServer）
	private void Import() {
		for (Positions p : positions) {
			// Positions are keyed by mac address: an existing row is updated, otherwise a new one
			// is saved.
			Cursor c = Positions.p.ResearchPosition(p.getMacAddr());
			if (c.moveToNext()) {
				p.UpdateInfo();
			} else {
				p.SavePosition();
			}
			c.close();
			Cursor cursor = PhyDevices.pd.ResearchDev(p.getMacAddr());
			while (cursor.moveToNext()) {
				// The node key is the UIPosition column, not the bus address.
				int address = cursor.getInt(cursor.getColumnIndex("UIPosition"));
				int busno = cursor.getInt(cursor.getColumnIndex("BusNo"));
				LoopCard lc = (LoopCard) MCFacade.Instance().GetDevice(busno, busno);	// 总线未加载时为null
				DeviceNode dn = lc == null ? null : lc.getDeviceNodes().get(address);
				if (dn != null) {
					// Group and device descriptions are joined with no separator, so 一楼 and 配电箱
					// give 一楼配电箱. Nodes that are not loaded are skipped.
					dn.setPosition(p.getGroupDesc() + p.getDeviceDesc());
					dn.setGroupNo(p.getGroupNo());
					dn.setDeviceNo(p.getDeviceNo());
				}
			}
			cursor.close();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && Build.VERSION.SDK_INT >= 19) {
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
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (MCFacade.Instance().GetLightHandler() != null)
				MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
		}
		return super.dispatchTouchEvent(ev);
	}
}
