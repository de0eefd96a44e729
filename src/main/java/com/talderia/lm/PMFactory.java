/*
 * Maps a device class name to a device node, building a new LM_10 for each of four names.
 */
package com.talderia.lm;

import com.talderia.lm.devices.LM_10;

public class PMFactory {
	/**
	 * 按类名获取设备对象
	 * @return
	 */
	public DeviceNode Factory(String devClassName){
		
		// Unmatched names return null, and a null name throws NullPointerException.
		return  devClassName.equals("L6310") ?  new LM_10() : 
			    devClassName.equals("L6320") ?  new LM_10() :
			    devClassName.equals("L6330") ?  new LM_10() :
			    devClassName.equals("L6340") ?  new LM_10() : null;
	}
	
}
