package com.talderia.mcframe;

import com.talderia.mcframe.device.Device;

public interface IFactory {

	/**
	 * 工厂函数，在函数中创建具体的Device 子类并返回
	 *
	 * @param name 每一个子类只需要继承Device 即可
	 * @return 具体子类对象
	 * @throws Exception
	 */
	public Device Factory(String name) throws Exception;
	
}
