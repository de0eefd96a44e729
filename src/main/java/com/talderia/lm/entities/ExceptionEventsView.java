/*
 * Reads exception events through a SQL view that joins each event to its device and position
 * descriptions, with paged and counted queries. AppendSql turns the filter fields set on an
 * instance (bus number, address, exception type, start and end time) into one where clause.
 * GetData and GetCount both append that clause, so a page and its total match. CreateView must
 * have built the view before either query runs. The shared static instance keeps its filter values
 * between calls.
 */
package com.talderia.lm.entities;

import android.annotation.SuppressLint;
import android.database.Cursor;

import com.talderia.mcframe.persistence.Entity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ExceptionEventsView extends Entity
{
	/**
	 * Zero means no bus filter in AppendSql, and Address works the same way.
	 */
	private int BusNo;

	public int getBusNo()
    {
        return BusNo;
    }

    public void setBusNo(int busNo)
    {
        BusNo = busNo;
    }

    private int Address;

    public int getAddress()
    {
        return Address;
    }

    public void setAddress(int address)
    {
        Address = address;
    }

    private int TypeId;

    public int getTypeId()
    {
        return TypeId;
    }

    public void setTypeId(int typeId)
    {
        TypeId = typeId;
    }
    
    private String Position;

    public String getPosition()
    {
        return Position;
    }

    public void setPosition(String position)
    {
        Position = position;
    }

    private String ExceptionType;

    public String getExceptionType()
    {
        return ExceptionType;
    }

    public void setExceptionType(String exceptionType)
    {
        ExceptionType = exceptionType;
    }

    private String ExceptionContent;

    public String getExceptionContent()
    {
        return ExceptionContent;
    }

    public void setExceptionContent(String exceptionContent)
    {
        ExceptionContent = exceptionContent;
    }

    private float MeasValue;

    public float getMeasValue()
    {
        return MeasValue;
    }

    public void setMeasValue(float measValue)
    {
        MeasValue = measValue;
    }

    private Calendar HappenedTime;

    public Calendar getHappenedTime()
    {
        return HappenedTime;
    }

    public void setHappenedTime(Calendar happenedTime)
    {
        HappenedTime = happenedTime;
    }

    /**
     * A year of 1 marks this bound as unset. AppendSql reads this field and HappenedTimeEnd
     * without a null check, so both must be assigned before querying.
     */
    private Calendar HappenedTimeStart;

    public Calendar getHappenedTimeStart()
    {
        return HappenedTimeStart;
    }

    public void setHappenedTimeStart(Calendar happenedTimeStart)
    {
        HappenedTimeStart = happenedTimeStart;
    }

    private Calendar HappenedTimeEnd;

    public Calendar getHappenedTimeEnd()
    {
        return HappenedTimeEnd;
    }

    public void setHappenedTimeEnd(Calendar happenedTimeEnd)
    {
        HappenedTimeEnd = happenedTimeEnd;
    }   
    
    private String GroupDesc;

    private String DeviceDesc;

	/**
	 * Returns events newest first, skipping start rows and taking at most count. A start of 20
	 * with a count of 10 yields the 21st to 30th newest matching events.
	 */
	public Cursor GetData(int start, int count)
	{
		String baseStr = "select * from ExceptionEventsView";
		String sqlStr = AppendSql(baseStr);
		sqlStr += " order by happenedTime desc limit " + count + " offset " + start;
		Cursor dt = DoSqlRead(sqlStr);
		if (dt == null)
		{
			dt = null;
		}
		return dt;
	}

	/**
	 * Counts with the same where clause as GetData, which gives the total needed for paging.
	 */
	public int GetCount()
	{
		String baseStr = "select count(*) from ExceptionEventsView";
		String sqlStr = AppendSql(baseStr);
		return Aggregation(sqlStr);
	}

	@SuppressLint("SimpleDateFormat")
	public String AppendSql(String baseStr)
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String sqlStr = "";
        // The where keyword is added only when at least one filter is active, so an instance with
        // every filter unset queries the whole view.
        if (BusNo != 0 || Address != 0 || ExceptionType != null || HappenedTimeStart.get(Calendar.YEAR) != 1 || HappenedTimeEnd.get(Calendar.YEAR) != 1)
        {
            sqlStr += " where ";
            if (BusNo != 0)
            {
                sqlStr += "busNo = " + BusNo + " and ";
            }
            if (Address != 0)
            {
                sqlStr += "address = " + Address + " and ";
            }
            if (ExceptionType != null)
            {
                // single quotes are doubled so the value stays inside the SQL literal
                sqlStr += "exceptionType = '" + ExceptionType.replace("'", "''") + "' and ";
            }
            if (HappenedTimeStart.get(Calendar.YEAR)!= 1)
            {
                // Times are written only to the minute, so the seconds of each bound are dropped
                // before the comparison.
                sqlStr += "happenedTime >= '" + df.format(HappenedTimeStart.getTime()) + "' and ";
            }
            if (HappenedTimeEnd.get(Calendar.YEAR) != 1)
            {
                sqlStr += "happenedTime <= '" + df.format(HappenedTimeEnd.getTime()) + "' and ";
            }
            // Each condition ends in "and ", and this cuts those last four characters; with only
            // BusNo 3 set, " where busNo = 3 and " becomes " where busNo = 3 ".
            sqlStr = sqlStr.substring(0, sqlStr.length() - 4);
        }

        return baseStr + sqlStr;
    }

	/**
	 * Left outer joins keep every event even when no device matches its bus and address, or no
	 * position matches the device's MacAddr; GroupDesc and DeviceDesc are then null.
	 */
	public void CreateView()
	{
		String sqlStr = "create view ExceptionEventsView as select a.[busNo],a.[address],a.[uiposition],a.[typeId],c.[GroupDesc],c.[DeviceDesc],a.[exceptionType],a.[exceptionContent],a.[MeasValue],a.[happenedTime] from ExceptionEvents as a "
				+ "left outer join PhyDevices as b on a.[busNo] = b.[busNo] and a.[address] = b.[address]"
				+ "left outer join Positions c on b.[MacAddr] = c.[MacAddr]";
		DoSqlNonQuery(sqlStr);
	}

	public void Save()
	{

	}

	public static ExceptionEventsView eev = new ExceptionEventsView();

}
