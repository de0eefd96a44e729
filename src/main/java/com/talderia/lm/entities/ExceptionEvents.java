/*
 * Records device exception events in an ExceptionEvents table and, when the printer setting is Y,
 * prints each saved event on the serial printer. Callers fill the fields through the setters and
 * then call Save or SaveException, and happenTime defaults to the time of construction. Event
 * times are stored as minute-resolution text, which DeleteRecords compares against to purge older
 * rows.
 */
package com.talderia.lm.entities;

import com.talderia.lmsys.SerialPortPrinter;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.persistence.Entity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ExceptionEvents extends Entity {
	/**
	 * Shared instance; DeleteAll, DeleteRecords and CreateTable do not depend on its field values.
	 */
	public static ExceptionEvents ee = new ExceptionEvents();
	/**
	 * The storage format is year-first and zero-padded, so text order matches time order, which
	 * DeleteRecords relies on.
	 */
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private int busNo;
	private int address;
	private int typeID;
	/**
	 * mac and installPosition are not written to the table; Save uses them only in the printout.
	 */
	private int mac;
	private int uiposition;
	private String exceptionType;
	private Date happenTime;
	private float MeasValue;
	private String exceptionContent;
	private String installPosition;
	
	
	/**
	 * A reused instance keeps this construction time unless setHappenTime is called.
	 */
	public ExceptionEvents(){
		happenTime=new Date();
	}
	
	
	public Date getHappenTime() {
		return happenTime;
	}


	public void setHappenTime(Date happenTime) {
		this.happenTime = happenTime;
	}


	public float getMeasValue() {
		return MeasValue;
	}
	
	public int getMac() {
		return mac;
	}


	public void setMac(int mac) {
		this.mac = mac;
	}


	public void setMeasValue(float measValue) {
		MeasValue = measValue;
	}


	public int getUiposition() {
		return uiposition;
	}


	public void setUiposition(int uiposition) {
		this.uiposition = uiposition;
	}


	public int getAddress() {
		return address;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public int getBusNo() {
		return busNo;
	}

	public void setBusNo(int busNo) {
		this.busNo = busNo;
	}

	public String getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(String exceptionType) {
		this.exceptionType = exceptionType;
	}

	public String getExceptionContent() {
		return exceptionContent;
	}

	public void setExceptionContent(String exceptionContent) {
		this.exceptionContent = exceptionContent;
	}

	public void SaveException() {
		this.Persistence();
	}

	public int getTypeID() {
		return typeID;
	}

	public void setTypeID(int typeID) {
		this.typeID = typeID;
	}

	public String getInstallPosition() {
		return installPosition;
	}

	public void setInstallPosition(String installPosition) {
		this.installPosition = installPosition;
	}
	
	
	
	public void DeleteAll(){
		String sqlStr="delete from ExceptionEvents";
		DoSqlNonQuery(sqlStr);
	}
	
	
	public void CreateTable(){
		// The columns match Save's keys apart from case, and SQLite column names ignore case.
		String sqlStr="CREATE TABLE ExceptionEvents(Id INTEGER PRIMARY KEY AUTOINCREMENT,BusNo INTEGER NOT NULL,Address INTEGER NOT NULL,UIPosition INTEGER, TypeID INTEGER  NOT NULL,ExceptionType VARCHAR(50) NOT NULL,ExceptionContent VARCHAR(50) NOT NULL,MeasValue FLOAT,HappenedTime VARCHAR(50))";
		DoSqlNonQuery(sqlStr);
		
	}
	
	
	
	@Override
	public void Save() {
		Map<String,String> keyValue=new HashMap<String,String>();
		keyValue.put("busNo", String.valueOf(busNo));
		keyValue.put("address", String.valueOf(address));
		keyValue.put("uiposition", String.valueOf(uiposition));
		keyValue.put("typeID", String.valueOf(typeID));
		keyValue.put("measValue", String.valueOf(MeasValue));
		keyValue.put("exceptionType", exceptionType);
		keyValue.put("exceptionContent", exceptionContent);
		// The stored time has no seconds, while the printout below includes them.
		keyValue.put("HappenedTime", df.format(happenTime));
		String sqlStr=GenInsertSql("ExceptionEvents", keyValue);
		DoSqlNonQuery(sqlStr);
		
		try{
			
			// A missing printer setting makes equals throw. That and any write failure fall into
			// the empty catch, after the row has already been inserted.
			if(MCFacade.Instance().GetSysCfgAttr("printer", "value").equals("Y")){
				
				SerialPortPrinter.getSerialPortPrinter().Write(" \n");
				SerialPortPrinter.getSerialPortPrinter().Write(
						new StringBuilder(String.valueOf(this
								.getExceptionContent())).append("\n").toString());
				SerialPortPrinter
						.getSerialPortPrinter()
						.Write(" \n");
				if ((this.getInstallPosition() != null)
						&& !"".equals(this.getInstallPosition())) {
					// A position longer than 15 characters prints on two lines, first the
					// characters from index 15 onward and then the first 15; a 20-character text
					// prints its last 5 characters, then its first 15.
					if (this.getInstallPosition().length() > 15) {
						SerialPortPrinter.getSerialPortPrinter().Write(
								new StringBuilder(String.valueOf(this
										.getInstallPosition().substring(15,
												this.getInstallPosition().length())))
										.append("\n").toString());
						SerialPortPrinter.getSerialPortPrinter().Write(
								new StringBuilder(String.valueOf(this
										.getInstallPosition().substring(0, 15)))
										.append("\n").toString());
					} else {
						SerialPortPrinter.getSerialPortPrinter().Write(
								new StringBuilder(String.valueOf(this
										.getInstallPosition())).append("\n")
										.toString());
					}
					SerialPortPrinter
							.getSerialPortPrinter()
							.Write(" \n");
				}
				// Bus 31 gets a fixed label in place of the bus and MAC line.
				if (this.getBusNo() == 31) {
					SerialPortPrinter.getSerialPortPrinter()
							.Write("电气火灾监控器\n");
				} else {
					SerialPortPrinter.getSerialPortPrinter().Write(
							new StringBuilder(String.valueOf(this.getBusNo()))
									.append(" 号总线").append(", ")
									.append(this.getMac()).append("号地址，")
									.append(" 设备").append("\n").toString());
				}
				SerialPortPrinter
						.getSerialPortPrinter()
						.Write(" \n");

				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss\n");

				SerialPortPrinter.getSerialPortPrinter().Write(
						dateFormat.format(this.happenTime));
			}
		}catch(Exception e){
			
		}
		
		
	}

	public void DeleteRecords(Date date){
		// The comparison is strict less-than on minute-level text, so rows in the same minute as
		// date are kept.
		String sqlStr="delete from ExceptionEvents where HappenedTime < '"+df.format(date)+"'";
		DoSqlNonQuery(sqlStr);
	}
	
	
	
}
