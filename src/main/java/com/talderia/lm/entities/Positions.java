/*
 * Maps one row of the Positions table, keyed by MacAddr, onto a bean and builds the SQL to create,
 * insert, update, delete and query it through the inherited Entity helpers. Writes put the fields
 * into a map from column name to text and pass it to GenInsertSql or GenUpdateSql, with macAddr as
 * the row selector. The resulting statement runs through DoSqlNonQuery. Reads return Cursors from
 * DoSqlRead, which UnPack copies back into the fields, while the count methods read and close
 * their own Cursor. Several queries join UIPositions and PhyDevices on MacAddr to sort devices
 * into groups and into synced and not-synced sets.
 */
package com.talderia.lm.entities;

import android.database.Cursor;

import com.talderia.mcframe.persistence.Entity;

import java.util.HashMap;
import java.util.Map;

public class Positions extends Entity {
	/**
	 * Shared instance, so a field set through p is seen by every other caller that uses p; set
	 * macAddr before each keyed write.
	 */
	public static Positions p = new Positions();
	/**
	 * Primary key of the table and the only selector used by the update and delete methods.
	 */
	private int macAddr;
	private String shadowName = "";
	private int groupNo;
	private String groupDesc = "";
	private int deviceNo;
	private String deviceDesc = "";
	private int errorCount;
	private String deviceName = "";
	private String custNo = "";
	private String deviceStyle = "";
	private String deviceType = "";
	private String projectNo = "";
	private String projectName = "";
	private int statue;
	private String editTime = "";

	public String getShadowName() {
		return shadowName;
	}

	public void setShadowName(String shadowName) {
		this.shadowName = shadowName;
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
		String sqlStr = "CREATE TABLE Positions(MacAddr INTEGER NOT NULL,ShadowName VARCHAR(40), GroupNo INTEGER, GroupDesc VARCHAR(40), DeviceNo INTEGER, DeviceDesc VARCHAR(40), ErrorCount INTEGER, DeviceName VARCHAR(20), CustNo VARCHAR(20), DeviceStyle VARCHAR(20), DeviceType VARCHAR(20), ProjectNo VARCHAR(20), ProjectName VARCHAR(20), Statue INTEGER, EditTime VARCHAR(20), PRIMARY KEY(MacAddr))";
		DoSqlNonQuery(sqlStr);
	}

	@Override
	public void Save() {
		// Integers are written as decimal text, so groupNo 3 becomes "3"; each key names a
		// Positions column.
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("macaddr",Integer.toString(macAddr));
		keyValue.put("shadowname",shadowName);
		keyValue.put("groupno", Integer.toString(groupNo));
		keyValue.put("groupdesc",groupDesc);
		keyValue.put("deviceno", Integer.toString(deviceNo));
		keyValue.put("devicedesc",deviceDesc);
		keyValue.put("errorcount", Integer.toString(errorCount));
		keyValue.put("devicename",deviceName);
		keyValue.put("devicestyle",deviceStyle);
		keyValue.put("devicetype",deviceType);
		keyValue.put("projectno",projectNo);
		keyValue.put("projectname",projectName);
		keyValue.put("custno",custNo);
		keyValue.put("statue",Integer.toString(statue));
		keyValue.put("edittime",editTime);
		// Inserts a new row, and because MacAddr is the primary key, saving a macAddr that already
		// has a row conflicts with it; change an existing row through an update method instead.
		String sqlStr = GenInsertSql("Positions", keyValue);
		DoSqlNonQuery(sqlStr);
	}

	/**
	 * Rewrites every non-key column on the row selected by the macAddr field.
	 */
	public void Update(int busNo, int address) {
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("groupno", Integer.toString(groupNo));
		keyValue.put("shadowname", shadowName);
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
		String sqlStr = GenUpdateSql("Positions",index,keyValue);
		DoSqlNonQuery(sqlStr);
	}
	
	/**
	 * Changes only DeviceDesc and leaves the other stored columns as they are.
	 */
	public void UpdatePosition() {
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("devicedesc", deviceDesc);
		Map<String, String> index = new HashMap<String, String>();
		index.put("macaddr", Integer.toString(macAddr));
		String sqlStr = GenUpdateSql("Positions",index,keyValue);
		DoSqlNonQuery(sqlStr);
	}
	
	/**
	 * Same as UpdatePosition but also writes ShadowName.
	 */
	public void UpdatePositionAndShadow() {
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("devicedesc",deviceDesc);
		keyValue.put("shadowname",shadowName);
		Map<String, String> index = new HashMap<String, String>();
		index.put("macaddr", Integer.toString(macAddr));
		String sqlStr = GenUpdateSql("Positions",index,keyValue);
		DoSqlNonQuery(sqlStr);
	}
	
	/**
	 * Writes the descriptive columns but not ErrorCount, so the stored error count survives this
	 * call, while Update overwrites it.
	 */
	public void UpdateInfo() {
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("groupno", Integer.toString(groupNo));
		keyValue.put("groupdesc", groupDesc);
		keyValue.put("deviceno", Integer.toString(deviceNo));
		keyValue.put("devicedesc", deviceDesc);
		keyValue.put("devicename", deviceName);
		keyValue.put("devicestyle", deviceStyle);
		keyValue.put("devicetype", deviceType);
		keyValue.put("projectno", projectNo);
		keyValue.put("projectname", projectName);
		keyValue.put("shadowname", shadowName);
		keyValue.put("custno", custNo);
		keyValue.put("statue", Integer.toString(statue));
		keyValue.put("edittime", editTime);
		Map<String, String> index = new HashMap<String, String>();
		index.put("macaddr", Integer.toString(macAddr));
		String sqlStr = GenUpdateSql("Positions", index, keyValue);
		DoSqlNonQuery(sqlStr);
	}

	/**
	 * Removes only the row whose MacAddr matches the field; the other fields play no part.
	 */
	public void Delete() {
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("macaddr",Integer.toString(macAddr));
		String sqlStr = GenDeleteSql("Positions",keyValue);
		DoSqlNonQuery(sqlStr);
	}
	
	public void SavePosition(){
		Persistence();
	}
	
	public Cursor ResearchPosition(int macaddr){
		// The int is concatenated into the SQL, and MacAddr is the key, so the Cursor holds at
		// most one row; it stays open for the caller to close.
		String sqlStr = "select * from Positions where MacAddr = "+macaddr;
		return DoSqlRead(sqlStr);
	}
	
	public void DeleteAll() {
		String sqlString = "delete from Positions";
		DoSqlNonQuery(sqlString);
	}
	
	public Cursor LoadAll() {
		String sqlString = "select * from Positions";
		return DoSqlRead(sqlString);
	}

	/**
	 * Reads the row the Cursor currently points at, so the caller must move onto a row first.
	 * Columns are looked up by name, so the Cursor needs each named column, as select * on
	 * Positions gives. ShadowName and ErrorCount are not read and keep their prior values.
	 */
	public void UnPack(Cursor cursor) {
		custNo = cursor.getString(cursor.getColumnIndex("CustNo"));
		deviceName = cursor.getString(cursor.getColumnIndex("DeviceName"));
		deviceStyle = cursor.getString(cursor.getColumnIndex("DeviceStyle"));
		deviceType = cursor.getString(cursor.getColumnIndex("DeviceType"));
		macAddr = cursor.getInt(cursor.getColumnIndex("MacAddr"));
		deviceNo = cursor.getInt(cursor.getColumnIndex("DeviceNo"));
		deviceDesc = cursor.getString(cursor.getColumnIndex("DeviceDesc"));
		groupNo = cursor.getInt(cursor.getColumnIndex("GroupNo"));
		groupDesc = cursor.getString(cursor.getColumnIndex("GroupDesc"));
		statue = cursor.getInt(cursor.getColumnIndex("Statue"));
		projectName = cursor.getString(cursor.getColumnIndex("ProjectName"));
		projectNo = cursor.getString(cursor.getColumnIndex("ProjectNo"));
		editTime = cursor.getString(cursor.getColumnIndex("EditTime"));
	}
	
	public Cursor LoadGroupNo() {
		// The inner JOIN drops positions without a UIPositions row, and only slots above zero
		// count. Each result row holds a GroupNo and a column named count.
		String sqlString = "select GroupNo, count(*) as count from Positions a JOIN UIPositions b on a.MacAddr = b.MacAddr where UIPosition > 0 GROUP BY GroupNo";
		return DoSqlRead(sqlString);
	}

	public Cursor LoadByGroupNo(int groupNo) {
		// Starts from PhyDevices so each row carries the device's BusNo ahead of the Positions
		// columns, ordered by group, device number and description.
		String sqlString = "select a.BusNo, b.* from PhyDevices a LEFT JOIN Positions b on a.MacAddr = b.MacAddr WHERE GroupNo = "+groupNo+ " ORDER BY b.GroupNo ASC, b.DeviceNo ASC, b.DeviceDesc ASC";
		return DoSqlRead(sqlString);
	}
	
	public Cursor CountOfGroup(int groupNo) {
		// Returns a one-row Cursor whose count column holds the number of positions in that group;
		// the caller reads and closes it.
		String sqlString = "select count(*) as count from Positions where GroupNo = "+groupNo;
		return DoSqlRead(sqlString);
	}

	public int SynCount() {
		// Counts positions in a non-zero group whose joined device has a TypeId from 257 through
		// 21248. A position with no PhyDevices row has a NULL TypeId, fails both comparisons and
		// is not counted.
		String sqlStr = "select count(*) as count from Positions a LEFT OUTER JOIN PhyDevices b on a.MacAddr = b.MacAddr WHERE b.TypeId > 256 and b.TypeId < 21249 and a.GroupNo != 0";
		Cursor c = DoSqlRead(sqlStr);
		int result = 0;
		// The Cursor is closed here before returning, and result stays 0 if no row comes back.
		if (c.moveToNext()) {
			result = c.getInt(c.getColumnIndex("count"));
		}
		c.close();
		return result;
	}
	
	public int NSynCount() {
		// Counts positions whose device TypeId is below 256 or above 21248, plus positions with no
		// PhyDevices row, which the outer join marks with a NULL MacAddr. For example, TypeId
		// 21249 is counted here and 21248 is not.
		String sqlStr = "select count(*) as count from Positions a LEFT OUTER JOIN PhyDevices b on a.MacAddr = b.MacAddr WHERE b.TypeId < 256 or b.TypeId > 21248 or b.MacAddr is null";
		Cursor c = DoSqlRead(sqlStr);
		int result = 0;
		if (c.moveToNext()) {
			result = c.getInt(c.getColumnIndex("count"));
		}
		c.close();
		return result;
	}
	
	public Cursor getNSyn () {
		// Returns the full Positions rows under the same condition NSynCount counts, so the two
		// agree if the tables do not change in between.
		String sqlStr = "select a.* from Positions a LEFT OUTER JOIN PhyDevices b on a.MacAddr = b.MacAddr WHERE b.TypeId < 256 or b.TypeId > 21248 or b.MacAddr is null";
		return DoSqlRead(sqlStr);
	}
}
