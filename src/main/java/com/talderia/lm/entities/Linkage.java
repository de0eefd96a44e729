/*
 * Stores linkage rules in the Linkage table: each row ties a bus and address to an area number, an
 * install position, three rule strings and an on/off state. Save inserts a new row. UpdateLinkage
 * and DeleteLinkage find a row by the id field, so id must come from a loaded row first. The load
 * methods return raw cursors, and LoadLinkage returns only rows with State 1.
 */
package com.talderia.lm.entities;

import android.database.Cursor;

import com.talderia.mcframe.persistence.Entity;

import java.util.HashMap;
import java.util.Map;

public class Linkage extends Entity
{
	private int id;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	//区域号
	private int areaNum;

	public int getAreaNum()
	{
		return areaNum;
	}

	public void setAreaNum(int areaNum)
	{
		this.areaNum = areaNum;
	}

	//总线号
	private int busNo;

	public int getBusNo()
	{
		return busNo;
	}

	public void setBusNo(int busNo)
	{
		this.busNo = busNo;
	}

	//地址号
	private int address;

	public int getAddress()
	{
		return address;
	}

	public void setAddress(int address)
	{
		this.address = address;
	}

	//安装位置
	private String installPosition = "";

	public String getInstallPosition()
	{
		return installPosition;
	}

	public void setInstallPosition(String installPosition)
	{
		this.installPosition = installPosition;
	}

	//规则1
	private String Rules1 = "";

	public String getRules1()
	{
		return Rules1;
	}

	public void setRules1(String Rules1)
	{
		this.Rules1 = Rules1;
	}

	//规则2
	private String Rules2 = "";

	public String getRules2()
	{
		return Rules2;
	}

	public void setRules2(String Rules2)
	{
		this.Rules2 = Rules2;
	}

	//规则3
	private String Rules3 = "";

	public String getRules3()
	{
		return Rules3;
	}

	public void setRules3(String Rules3)
	{
		this.Rules3 = Rules3;
	}

	//状态
	private int state;

	/**
	 * Returns a display label rather than the number: the enabled label for 1 and the disabled
	 * label for any other value, such as 0.
	 */
	public String getState()
	{
		return state == 1 ? "启用" : "禁用";
	}

	public void setState(int state)
	{
		this.state = state;
	}

	/**
	 * Held in memory only; no save or update method here writes it to the table.
	 */
	private boolean isLinkage = false;

	public boolean isLinkage()
	{
		return isLinkage;
	}

	public void setLinkage(boolean isLinkage)
	{
		this.isLinkage = isLinkage;
	}

	/**
	 * Shared instance; field values set on it stay until they are overwritten.
	 */
	public static Linkage lin = new Linkage();

	/**
	 * ID is left out so the AUTOINCREMENT column assigns it; the id field is not set to the new
	 * value here.
	 */
	public void Save()
	{
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("BusNo", String.valueOf(busNo));
		keyValue.put("Address", String.valueOf(address));
		keyValue.put("AreaNum", String.valueOf(areaNum));
		keyValue.put("Rules1", String.valueOf(Rules1));
		keyValue.put("Rules2", String.valueOf(Rules2));
		keyValue.put("Rules3", String.valueOf(Rules3));
		keyValue.put("Position", installPosition);
		keyValue.put("State", String.valueOf(state));

		String sqlStr = GenInsertSql("Linkage", keyValue);
		DoSqlNonQuery(sqlStr);
	}

	/**
	 * The persisted fields map to these columns, and installPosition is stored as Position.
	 */
	public void CreateTable()
	{
		String sqlStr = "CREATE TABLE Linkage(ID INTEGER PRIMARY KEY AUTOINCREMENT,BusNo INTEGER,Address INTEGER,AreaNum INTEGER,Rules1 VARCHAR(200),Rules2 VARCHAR(200),Rules3 VARCHAR(200),Position VARCHAR(100),State INTEGER)";
		DoSqlNonQuery(sqlStr);
	}
	
	public void SaveLinkage() {
		Persistence();
	}

	/**
	 * Overwrites the stored columns of the row whose ID equals the id field, so id must be set
	 * from a loaded row before calling.
	 */
	public void UpdateLinkage() { 
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("BusNo", Integer.toString(busNo));
		keyValue.put("Address", Integer.toString(address));
		keyValue.put("AreaNum", Integer.toString(areaNum));
		keyValue.put("Rules1", Rules1);
		keyValue.put("Rules2", Rules2);
		keyValue.put("Rules3", Rules3);
		keyValue.put("position", installPosition);
		keyValue.put("State", String.valueOf(state));

		Map<String, String> index = new HashMap<String, String>();
		index.put("ID", Integer.toString(id));
		String sqlStr = GenUpdateSql("Linkage", index, keyValue);
		DoSqlNonQuery(sqlStr);
	}

	public void DeleteLinkage() {
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("ID",Integer.toString(id));
		String sqlStr = GenDeleteSql("Linkage", keyValue);
		DoSqlNonQuery(sqlStr);
	}
	
	public Cursor LoadLinkage() {
		String sqlStr = "select * from Linkage where State = 1";
		return DoSqlRead(sqlStr);
	}
	
	public Cursor LoadAllLinkage() {
		String sqlStr = "select * from Linkage";
		return DoSqlRead(sqlStr);
	}
	
	/**
	 * Returns a cursor the caller must close, as do the other load methods here.
	 */
	public Cursor LinkageSelect(int id){
		String sqlStr = "select * from Linkage where ID = " + id;
		return DoSqlRead(sqlStr);		
	}
	
	/**
	 * Matches on both bus and address, and may return more than one row because the table has no
	 * unique key on that pair.
	 */
	public Cursor linkageSelectCursor(int busNo, int address){
		String sqlStr = "select * from Linkage where BusNo = " + busNo + " and Address = " + address ;
		return DoSqlRead(sqlStr);
	}
}
