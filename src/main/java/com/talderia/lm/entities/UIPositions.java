/*
 * Stores the screen slot and bus of each device in the UIPositions table, keyed by MacAddr, while
 * reads join in the Positions columns so one object carries both. Writes build a column-to-text
 * map with macAddr as the selector and run the SQL from GenInsertSql, GenUpdateSql or GenDeleteSql
 * through DoSqlNonQuery. Query methods return open Cursors from DoSqlRead, which UnPack reads back
 * into the fields, while NSynCount reads and closes its own. The table itself holds only MacAddr,
 * UIPosition and BusNo, so the group and device fields come from joined Positions data.
 */
package com.talderia.lm.entities;

import android.database.Cursor;

import com.talderia.mcframe.persistence.Entity;

import java.util.HashMap;
import java.util.Map;

public class UIPositions extends Entity {
	/**
	 * Shared instance; fields set on it are visible to every caller that uses p.
	 */
	public static UIPositions p = new UIPositions();

	private int macAddr;
	// 组编号
	private int groupNo;

	private int uiPosition;
	// 组描述
	private String groupDesc = "";
	// 设备编号
	private int deviceNo;
	// 设备描述
	private String deviceDesc = "";

	private int busNo;

	private int errorCount;
	private String deviceName = "";
	private String custNo = "";
	private String deviceStyle = "";
	private String deviceType = "";
	private String projectNo = "";
	private String projectName = "";
	private int statue;
	private String editTime = "";

	public int getBusNo() {
		return busNo;
	}

	public void setBusNo(int busNo) {
		this.busNo = busNo;
	}

	public int getStatue() {
		return statue;
	}

	public void setStatue(int statue) {
		this.statue = statue;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getCustNo() {
		return custNo;
	}

	public void setCustNo(String custNo) {
		this.custNo = custNo;
	}

	public String getDeviceStyle() {
		return deviceStyle;
	}

	public void setDeviceStyle(String deviceStyle) {
		this.deviceStyle = deviceStyle;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getProjectNo() {
		return projectNo;
	}

	public void setProjectNo(String projectNo) {
		this.projectNo = projectNo;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getEditTime() {
		return editTime;
	}

	public void setEditTime(String editTime) {
		this.editTime = editTime;
	}

	public int getUiPosition() {
		return uiPosition;
	}

	public void setUiPosition(int uiPosition) {
		this.uiPosition = uiPosition;
	}

	public int getMacAddr() {
		return macAddr;
	}

	public void setMacAddr(int macAddr) {
		this.macAddr = macAddr;
	}

	public int getGroupNo() {
		return groupNo;
	}

	public void setGroupNo(int groupNo) {
		this.groupNo = groupNo;
	}

	public int getDeviceNo() {
		return deviceNo;
	}

	public void setDeviceNo(int deviceNo) {
		this.deviceNo = deviceNo;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public String getGroupDesc() {
		return groupDesc;
	}

	public void setGroupDesc(String groupDesc) {
		this.groupDesc = groupDesc;
	}

	public String getDeviceDesc() {
		return deviceDesc;
	}

	public void setDeviceDesc(String deviceDesc) {
		this.deviceDesc = deviceDesc;
	}

	public void CreateTable() {
		// MacAddr as primary key gives each device at most one slot, so a second Save for the same
		// macAddr conflicts with the existing row.
		String sqlStr = "CREATE TABLE UIPositions(MacAddr INTEGER NOT NULL, UIPosition INTEGER, BusNo INTEGER, PRIMARY KEY(MacAddr))";
		DoSqlNonQuery(sqlStr);
	}

	@Override
	public void Save() {
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("macaddr", Integer.toString(macAddr));
		keyValue.put("uiposition", Integer.toString(uiPosition));
		keyValue.put("busno", Integer.toString(busNo));
		String sqlStr = GenInsertSql("UIPositions", keyValue);
		DoSqlNonQuery(sqlStr);
	}

	public void Update(int busNo, int address) {
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("uiposition", Integer.toString(uiPosition));
		keyValue.put("groupno", Integer.toString(groupNo));
		keyValue.put("groupdesc", groupDesc);
		keyValue.put("deviceno", Integer.toString(deviceNo));
		keyValue.put("devicedesc", deviceDesc);
		keyValue.put("errorcount", Integer.toString(errorCount));
		keyValue.put("devicename", deviceName);
		keyValue.put("devicestyle", deviceStyle);
		keyValue.put("devicetype", deviceType);
		keyValue.put("projectno", projectNo);
		keyValue.put("projectname", projectName);
		keyValue.put("custno", custNo);
		keyValue.put("statue", Integer.toString(statue));
		keyValue.put("edittime", editTime);
		Map<String, String> index = new HashMap<String, String>();
		index.put("macaddr", Integer.toString(macAddr));
		String sqlStr = GenUpdateSql("UIPositions", index, keyValue);
		DoSqlNonQuery(sqlStr);
	}

	/**
	 * Moves the device to the bus held in busNo without touching its UIPosition.
	 */
	public void UpdateBusNo() {
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("busno", Integer.toString(busNo));
		Map<String, String> index = new HashMap<String, String>();
		index.put("macaddr", Integer.toString(macAddr));
		String sqlStr = GenUpdateSql("UIPositions", index, keyValue);
		DoSqlNonQuery(sqlStr);
	}

	public void Delete() {
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("macaddr", Integer.toString(macAddr));
		String sqlStr = GenDeleteSql("UIPositions", keyValue);
		DoSqlNonQuery(sqlStr);
	}

	public void SavePosition() {
		Persistence();
	}

	public Cursor ResearchPosition(int macaddr) {
		// The left join keeps the UIPositions row even without a Positions row, and then every b
		// column comes back NULL; the chosen columns match what UnPack reads.
		String sqlStr = "select a.*, b.GroupNo, b.GroupDesc, b.DeviceNo, b.DeviceDesc, b.ErrorCount, b.DeviceName, b.CustNo, b.DeviceStyle, b.DeviceType, b.ProjectNo, b.ProjectName, b.Statue, b.EditTime from UIPositions a left join Positions b on a.MacAddr = b.MacAddr where a.MacAddr = "
				+ macaddr;
		return DoSqlRead(sqlStr);
	}
	
	public Cursor JudgePosition(int busNo , int uiPosition){
		// An empty Cursor means no UIPositions row has this BusNo and UIPosition pair.
		String sqlString = "select * from UIPositions a  where BusNo = "+busNo+" and UIPosition = "+uiPosition;
		return DoSqlRead(sqlString);
	}

	public void DeleteAll() {
		String sqlString = "delete from UIPositions";
		DoSqlNonQuery(sqlString);
	}

	public Cursor LoadAll() {
		String sqlString = "select * from Positions";
		return DoSqlRead(sqlString);
	}

	/**
	 * Expects a Cursor positioned on a row that holds both MacAddr and the Positions columns, as
	 * ResearchPosition or LoadByGroupNo return. BusNo and UIPosition are not read here.
	 */
	public void UnPack(Cursor cursor) {
		custNo = cursor.getString(cursor.getColumnIndex("CustNo"));
		deviceName = cursor.getString(cursor.getColumnIndex("DeviceName"));
		deviceStyle = cursor.getString(cursor.getColumnIndex("DeviceStyle"));
		deviceType = cursor.getString(cursor.getColumnIndex("DeviceType"));
		macAddr = cursor.getInt(cursor.getColumnIndex("MacAddr"));
		deviceNo = cursor.getInt(cursor.getColumnIndex("DeviceNo"));
		// Stored text "null" becomes an empty string, so DeviceDesc "null" gives "" while "Hall"
		// stays "Hall"; the column is read a second time for the kept value.
		deviceDesc = cursor.getString(cursor.getColumnIndex("DeviceDesc"))
				.equals("null") ? "" : cursor.getString(cursor
				.getColumnIndex("DeviceDesc"));
		groupNo = cursor.getInt(cursor.getColumnIndex("GroupNo"));
		groupDesc = cursor.getString(cursor.getColumnIndex("GroupDesc"))
				.equals("null") ? "" : cursor.getString(cursor
				.getColumnIndex("GroupDesc"));
		statue = cursor.getInt(cursor.getColumnIndex("Statue"));
		projectName = cursor.getString(cursor.getColumnIndex("ProjectName"));
		projectNo = cursor.getString(cursor.getColumnIndex("ProjectNo"));
		editTime = cursor.getString(cursor.getColumnIndex("EditTime"));
	}

	public Cursor LoadGroupNo() {
		// Groups PhyDevices rows by the GroupNo of their matching Positions row and returns
		// GroupNo with a column named count.
		String sqlString = "select GroupNo, count(*) as count from PhyDevices a LEFT OUTER JOIN Positions b on a.MacAddr = b.MacAddr where Address > 0 or GroupNo = 0 GROUP BY GroupNo";
		return DoSqlRead(sqlString);
	}

	public Cursor LoadByGroupNo(int groupNo) {
		// Chains PhyDevices to UIPositions to Positions, so each row has BusNo, UIPosition and the
		// Positions columns, ordered by group, device number and description.
		String sqlString = "select a.BusNo, b.UIPosition, c.* from PhyDevices a LEFT JOIN UIPositions b on a.MacAddr = b.MacAddr LEFT JOIN Positions c on b.MacAddr = c.MacAddr WHERE GroupNo = "
				+ groupNo
				+ " ORDER BY c.GroupNo ASC, c.DeviceNo ASC, c.DeviceDesc ASC";
		return DoSqlRead(sqlString);
	}

	public int NSynCount() {
		// Counts slots whose device has no Positions row, which the outer join marks with a NULL
		// MacAddr, or whose Positions row is in group 0.
		String sqlStr = "select count(*) as count from UIPositions a LEFT OUTER JOIN Positions b on a.MacAddr = b.MacAddr WHERE b.MacAddr is NULL or b.GroupNo = 0";
		Cursor c = DoSqlRead(sqlStr);
		int result = 0;
		if (c.moveToNext()) {
			result = c.getInt(c.getColumnIndex("count"));
		}
		c.close();
		return result;
	}

	public Cursor getNSyn() {
		// Returns only the UIPositions rows without a Positions row; rows in group 0 are left out,
		// so this can return fewer rows than NSynCount counts.
		String sqlStr = "select a.* from UIPositions a LEFT OUTER JOIN Positions b on a.MacAddr = b.MacAddr WHERE b.MacAddr is NULL";
		return DoSqlRead(sqlStr);
	}

	public Cursor getBusUIPosition(int busNo) {
		// The Cursor has only MacAddr, UIPosition and BusNo, without the Positions columns that
		// UnPack reads.
		String sqlStr = "select * from UIPositions where BusNo = " + busNo;
		return DoSqlRead(sqlStr);
	}
	
	public Cursor getUIposition(int macAddr) {
		// At most one row since MacAddr is the key; the columns are the same as in
		// getBusUIPosition.
		String sqlStr = "select * from UIPositions where MacAddr = "+macAddr;
		return DoSqlRead(sqlStr);
	}
}
