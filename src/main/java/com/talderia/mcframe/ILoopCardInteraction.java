package com.talderia.mcframe;

import com.talderia.mcframe.support.RecvResult;

import java.util.Map;

public interface ILoopCardInteraction {

	/**
	 * 仅仅是启动任务，需要即可返回，函数内部启动异步任务去执行,不能阻塞，需要及时的返回
	 *
	 * 本任务可以是一个canopen 的设备的数据结构，可以自定义
	 *
	 * @param extern
	 */
	public int LoopCardTask(byte[] extern);

	/**
	 *
	 * @Description 该函数是配置探测函数，用于独立出去，每一次成功调用都应该记录到列表中
	 * 在交互的时候，除了Receiver 还需要这个探测函数的调用，因为探测的时候不需要记录
	 * 的数据，只需要在过程中判断对象
	 * @param busNo = 1 表x轨 ，busNo = 2 表 Y 轴， bus = 0xFF 表shutter busNo = 3 测试
	 * @param address
	 * @param recvResult
	 * @param frame
	 */
	public boolean Profiler(int busNo, int address, RecvResult recvResult,
			int[] frame);

	/**
	 * @Description busNo = 1 表x轨 ，busNo = 2 表 Y 轴， bus = 0xFF 表shutter , busNo = 3 测试
	 * @param busNo
	 * @param address
	 * @param recvResult
	 * @param frame
	 */
	public void Receiver(int busNo, int address, RecvResult recvResult,
			int[] frame);

	/**
	 * @Description 仅仅是回调函数，参数为本次任务的成员
	 * @param over
	 *            任务是否完成
	 * @param r
	 *            拥有结果的成员列表
	 */
	public void Over(boolean over, Map<Integer, Boolean> r);


}
