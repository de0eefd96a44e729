/*
 * Status of a single channel in CHAttr, including break and short states.
 */
package com.talderia.lm;

public enum CHStat {
	NORMAL, ALARM, BREAK, SHORT
}
