/*
 * Mutable record of one channel's number, name, type, status and reading.
 */
package com.talderia.lm;

public class CHAttr {
	public int chNo;
	public CHName chName;
	public CHType chType;
	public CHStat chStat;
	public float value;
	/**
	 * The constructor leaves this null, so callers must assign it separately.
	 */
	public String happenTime;

	public CHAttr(int chNo, CHName chName, CHType chType, CHStat chStat, float value) {
		this.chNo = chNo;
		this.chName = chName;
		this.chType = chType;
		this.chStat = chStat;
		this.value = value;
	}

}
