/*
 * Channel names stored in CHAttr; CHType has the same three constants.
 */
package com.talderia.lm;

public enum CHName {
	TEMPERATURE, LEAKAGE, CLOSE
	// 温度，漏电流，机电门磁
}
