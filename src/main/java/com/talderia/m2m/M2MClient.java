/*
 * Lazily created singleton that builds ten sensor objects once, in its private constructor.
 */
package com.talderia.m2m;

/**
 * M2M客户端：十路通道传感器对象(未启用)
 */
public class M2MClient {

	private static M2MClient client;

	private M2MOPTSensor[] opts = new M2MOPTSensor[10];

	private M2MClient() {
		for (int i = 0; i < opts.length; i++) {
			opts[i] = new M2MOPTSensor();
		}
	}

	public static synchronized M2MClient instance() {
		if (client == null) {
			client = new M2MClient();
		}
		return client;
	}

	/**
	 * Returns the live array, so changes made by any caller are seen by all.
	 */
	public M2MOPTSensor[] getOpts() {
		return opts;
	}
}
