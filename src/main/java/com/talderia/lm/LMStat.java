/*
 * Overall unit status returned by IPM.getPMStat, ranging from NONE to LOST.
 */
package com.talderia.lm;

public enum LMStat {
	NONE, NORMAL, ALARM, FAULT, LOST// 无,常态,告警,故障,脱机
}
