/*
 * LED display mode, either steady or twinkling, with two constants.
 */
package com.talderia.lm;

public enum LEDStat {
	LIGHT, TWINKLE // 常亮,闪烁
}
