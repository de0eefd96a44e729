package com.talderia.lm;

public enum FDMFaultStat {
	ALARM, // 告警
	FAULT
// 故障状态
}
