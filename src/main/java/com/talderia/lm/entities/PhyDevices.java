/*
 * Keeps the physical device list in the PhyDevices table, keyed by MacAddr, with bus number,
 * address, type and a shield flag. Load queries join Positions and UIPositions by MacAddr to add
 * group, device and display data, and UnPackRow copies one such joined row into the fields.
 * Update, delete and lookup methods locate a device by MacAddr, except DeleteByBus and the
 * two-argument HasDev, which use bus and address. Write methods take their values from the fields,
 * so set or unpack them before calling.
 */
package com.talderia.lm.entities;

import android.database.Cursor;

import com.talderia.mcframe.persistence.Entity;

import java.util.HashMap;
import java.util.Map;

public class PhyDevices extends Entity
{

	/**
	 * Only CreateTable's Shield column, UpdateShield and UnPackRow use this; Save does not write
	 * it.
	 */
	private int shield;

	public int getShield()
	{
		return shield;
	}

	public void setShield(int shield)
	{
		this.shield = shield;
	}

	private int uiPosition;

	public int getUiPosition()
	{
		return uiPosition;
	}

	public void setUiPosition(int uiPosition)
	{
		this.uiPosition = uiPosition;
	}

	private int groupNo;

	public int getGroupNo()
	{
		return groupNo;
	}

	public void setGroupNo(int groupNo)
	{
		this.groupNo = groupNo;
	}

	private int deviceNo;

	public int getDeviceNo()
	{
		return deviceNo;
	}

	public void setDeviceNo(int deviceNo)
	{
		this.deviceNo = deviceNo;
	}

	private int errorCount;

	public int getErrorCount()
	{
		return errorCount;
	}

	public void setErrorCount(int errorCount)
	{
		this.errorCount = errorCount;
	}

	private String groupDesc = "";

	public String getGroupDesc()
	{
		return groupDesc;
	}

	public void setGroupDesc(String groupDesc)
	{
		this.groupDesc = groupDesc;
	}

	private String deviceDesc = "";

	public String getDeviceDesc()
	{
		return deviceDesc;
	}

	public void setDeviceDesc(String deviceDesc)
	{
		this.deviceDesc = deviceDesc;
	}

	/**
	 * Primary key of the table; UpdateDevice, UpdateType, UpdateShield and DeleteDevice select
	 * their row by it.
	 */
	public int MacAddr;

	public int getMacAddr()
	{
		return MacAddr;
	}

	public void setMacAddr(int macAddr)
	{
		MacAddr = macAddr;
	}

	public int BusNo;

	public int getBusNo()
	{
		return BusNo;
	}

	public void setBusNo(int busNo)
	{
		BusNo = busNo;
	}

	public int Address;

	public int getAddress()
	{
		return Address;
	}

	public void setAddress(int address)
	{
		Address = address;
	}

	public int TypeId;

	public int getTypeId()
	{
		return TypeId;
	}

	public void setTypeId(int typeId)
	{
		TypeId = typeId;
	}

	public String Position = "";

	public String getPosition()
	{
		return Position;
	}

	public void setPosition(String position)
	{
		Position = position;
	}

	/**
	 * The conditions on c drop devices that have no UIPositions row, because a null UIPosition
	 * fails both comparisons. They also drop devices with an empty or zero position. Rows come in
	 * ascending display order.
	 */
	public Cursor LoadAllDevices()
	{
		String sqlStr = "select a.*,c.UIPosition,b.ShadowName,b.GroupNo,b.GroupDesc,b.DeviceNo,b.DeviceDesc,b.ErrorCount from PhyDevices a " +
				"LEFT OUTER JOIN Positions b ON a.MacAddr = b.MacAddr " +
				"LEFT OUTER JOIN UIPositions c ON a.MacAddr = c.MacAddr " +
				"where c.UIPosition != '' and c.UIPosition != 0 ORDER BY UIPosition ASC";
		return DoSqlRead(sqlStr);
	}

	/**
	 * Same as LoadAllDevices, but keeps only devices whose TypeId is above 127.
	 */
	public Cursor LoadAllDevicesDM()
	{
		String sqlStr = "select a.*,c.UIPosition,b.ShadowName,b.GroupNo,b.GroupDesc,b.DeviceNo,b.DeviceDesc,b.ErrorCount from PhyDevices a " +
				"LEFT OUTER JOIN Positions b ON a.MacAddr = b.MacAddr " +
				"LEFT OUTER JOIN UIPositions c ON a.MacAddr = c.MacAddr " +
				"where c.UIPosition != '' and c.UIPosition != 0 and a.TypeId > 127 ORDER BY UIPosition ASC";
		return DoSqlRead(sqlStr);
	}

	/**
	 * Rewrites busNo, address and typeId of the row found by macaddr. The macaddr it writes is the
	 * same value it matches, so the key does not change.
	 */
	public void UpdateDevice()
	{
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("busNo", Integer.toString(BusNo));
		keyValue.put("address", Integer.toString(Address));
		keyValue.put("typeId", Integer.toString(TypeId));
		keyValue.put("macaddr", Integer.toString(MacAddr));
		Map<String, String> index = new HashMap<String, String>();
		index.put("macaddr", Integer.toString(MacAddr));
		String sqlStr = GenUpdateSql("PhyDevices", index, keyValue);
		DoSqlNonQuery(sqlStr);
	}
	
	public void UpdateType()
	{
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("typeId", Integer.toString(TypeId));
		Map<String, String> index = new HashMap<String, String>();
		index.put("macaddr", Integer.toString(MacAddr));
		String sqlStr = GenUpdateSql("PhyDevices", index, keyValue);
		DoSqlNonQuery(sqlStr);
	}
	
	public void UpdateShield()
	{
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("shield", Integer.toString(shield));
		Map<String, String> index = new HashMap<String, String>();
		index.put("macaddr", Integer.toString(MacAddr));
		String sqlStr = GenUpdateSql("PhyDevices", index, keyValue);
		DoSqlNonQuery(sqlStr);
	}

	public void SaveDevice()
	{
		Persistence();
	}

	public void DeleteAll()
	{
		String sql = "DELETE FROM PhyDevices";
		DoSqlNonQuery(sql);
	}
	
	public void DeleteDevice()
	{
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("macaddr", Integer.toString(MacAddr));
		String sqlStr = GenDeleteSql("PhyDevices", keyValue);
		DoSqlNonQuery(sqlStr);
	}
	
	public void DeleteByBus(int busNo)
	{
		String sql = "DELETE FROM PhyDevices where BusNo = " + busNo;
		DoSqlNonQuery(sql);
	}

	/**
	 * Needs a cursor with every column read here, such as one from LoadAllDevices; ResearchDev
	 * rows lack GroupNo and the other Positions columns. Null text columns are read as empty
	 * strings, so these three fields get "" rather than null.
	 */
	public void UnPackRow(Cursor c)
	{
		BusNo = c.getInt(c.getColumnIndex("BusNo"));

		Address = c.getInt(c.getColumnIndex("Address"));

		TypeId = c.getInt(c.getColumnIndex("TypeId"));

		MacAddr = c.getInt(c.getColumnIndex("MacAddr"));
		
		shield = c.getInt(c.getColumnIndex("Shield"));

		groupNo = c.getInt(c.getColumnIndex("GroupNo"));

		deviceNo = c.getInt(c.getColumnIndex("DeviceNo"));

		errorCount = c.getInt(c.getColumnIndex("ErrorCount"));
		
		uiPosition = c.getInt(c.getColumnIndex("UIPosition"));

		shadowName = c.getString(c.getColumnIndex("ShadowName")) == null ? "" : c.getString(c.getColumnIndex("ShadowName"));

		groupDesc = c.getString(c.getColumnIndex("GroupDesc")) == null ? "" : c.getString(c.getColumnIndex("GroupDesc"));

		deviceDesc = c.getString(c.getColumnIndex("DeviceDesc")) == null ? "" : c.getString(c.getColumnIndex("DeviceDesc"));
	}

	public String shadowName = "";

	/**
	 * MacAddr is the primary key, so a second Save with the same MacAddr conflicts; use
	 * UpdateDevice for a device already stored.
	 */
	public void CreateTable()
	{
		String sqlStr = "CREATE TABLE PhyDevices(BusNo INTEGER NOT NULL,Address INTEGER NOT NULL,MacAddr INTEGER, TypeId INTEGER,Shield INTEGER, PRIMARY KEY(MacAddr))";
		DoSqlNonQuery(sqlStr);
	}

	/**
	 * Inserts bus, address, type and MacAddr, and leaves Shield for UpdateShield to set.
	 */
	public void Save()
	{
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("busNo", Integer.toString(BusNo));
		keyValue.put("address", Integer.toString(Address));
		keyValue.put("typeId", Integer.toString(TypeId));
		keyValue.put("macaddr", Integer.toString(MacAddr));
		String sqlStr = GenInsertSql("PhyDevices", keyValue);
		DoSqlNonQuery(sqlStr);
	}

	/**
	 * Shared instance; fields set on it persist between callers.
	 */
	public static PhyDevices pd = new PhyDevices();

	/**
	 * ResearchDev adds the device's UIPosition, while ResearchDev2 returns only the PhyDevices
	 * columns.
	 */
	public Cursor ResearchDev(int macaddr)
	{
		String sqlStr = "select a.*, b.UIPosition from PhyDevices a left join UIPositions b on a.MacAddr = b.MacAddr where a.MacAddr = " + macaddr;
		return DoSqlRead(sqlStr);
	}
	public Cursor ResearchDev2(int macaddr)
	{
		String sqlStr = "select a.* from PhyDevices a where a.MacAddr = " + macaddr;
		return DoSqlRead(sqlStr);
	}
	
	/**
	 * moveToNext returns true only when the query has at least one row. The cursor is closed here,
	 * unlike the cursor-returning methods, whose callers must close them.
	 */
	public boolean HasDev(int macaddr)
	{
		String sqlStr = "select a.* from PhyDevices a where a.MacAddr = " + macaddr;
		Cursor c = DoSqlRead(sqlStr);
		boolean has = c.moveToNext();
		c.close();
		return has;
	}
	
	public boolean HasDev(int busNo, int address)
	{
		String sqlStr = "select a.* from PhyDevices a where a.BusNo = " + busNo + " and a.Address = " + address;
		Cursor c = DoSqlRead(sqlStr);
		boolean has = c.moveToNext();
		c.close();
		return has;
	}
	
	/**
	 * Returns only the PhyDevices columns of every device on the bus.
	 */
	public Cursor getBusDev(int busNo){
		String sqlStr = "select a.* from PhyDevices a where a.BusNo = " + busNo;
		return DoSqlRead(sqlStr);
	}
}
