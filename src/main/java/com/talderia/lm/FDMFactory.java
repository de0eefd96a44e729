/*
 * Builds a LoopCard when the class name is "LoopCard"; any other name throws an Exception.
 */
package com.talderia.lm;

import com.talderia.mcframe.IFactory;
import com.talderia.mcframe.device.Device;

public class FDMFactory implements IFactory {

	@Override
	public Device Factory(String deviceClass) throws Exception {
		if (deviceClass.equals("LoopCard"))
			return new LoopCard();
		else
			throw new Exception("设备类型不存在");
	}
}
