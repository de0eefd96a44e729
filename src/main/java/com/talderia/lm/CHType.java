/*
 * Channel type stored in CHAttr; its constants match CHName one to one.
 */
package com.talderia.lm;

public enum CHType {
	TEMPERATURE, LEAKAGE, CLOSE// 温度，漏电流，机电门磁
}
