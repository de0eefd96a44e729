/*
 * Persists numbered areas with a text description in an Area table keyed by AreaNum, using
 * Entity's SQL builders and executors.
 */
package com.talderia.lm.entities;

import android.database.Cursor;

import com.talderia.mcframe.persistence.Entity;

import java.util.HashMap;
import java.util.Map;

public class Area extends Entity {
	/**
	 * Shared instance; the row methods act on whatever areaNum and desc it holds at the time of
	 * the call.
	 */
	public static Area area=new Area();
	private String desc;
	private int areaNum;
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public int getAreaNum() {
		return areaNum;
	}
	public void setAreaNum(int areaNum) {
		this.areaNum = areaNum;
	}
	
	public void Save(){
		Map<String,String> keyValue=new HashMap<String,String>();
		keyValue.put("AreaNum", String.valueOf(areaNum));
		keyValue.put("Desc", desc);
		String sqlStr=GenInsertSql("Area", keyValue);
		DoSqlNonQuery(sqlStr);
	}
	
	public void SaveArea(){
		Persistence();
	}
	
	/**
	 * Rewrites Desc of the row whose AreaNum equals this object's areaNum; AreaNum is set to its
	 * own value.
	 */
	public void UpdateArea(){
		Map<String,String> keyValue=new HashMap<String,String>();
		keyValue.put("AreaNum", Integer.toString(areaNum));
		keyValue.put("Desc", desc);
		Map<String,String> index=new HashMap<String,String>();
		index.put("AreaNum", Integer.toString(areaNum));
		String sqlStr=GenUpdateSql("Area", index, keyValue);
		DoSqlNonQuery(sqlStr);
	}
	
	public void DeleteArea(){
		Map<String,String> keyValue=new HashMap<String,String>();
		keyValue.put("AreaNum", Integer.toString(areaNum));
		String sqlStr=GenDeleteSql("Area", keyValue);
		DoSqlNonQuery(sqlStr);
	}
	
	/**
	 * AreaNum is the primary key, so Save with an existing number is rejected by the database.
	 */
	public void CreateTable(){
		String sqlStr="CREATE TABLE Area(AreaNum INTEGER PRIMARY KEY,Desc VARCHAR(100))";
		DoSqlNonQuery(sqlStr);
	}
	
	public Cursor LoadAllArea(){
		String sqlStr="SELECT * FROM Area";
		return DoSqlRead(sqlStr);
	}
	
	

}
