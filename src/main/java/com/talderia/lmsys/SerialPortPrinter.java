/*
 * Process-wide printer writer. Write only queues a job, and one worker thread runs the jobs in
 * call order, so callers never wait on the device. Each job opens the port, appends the GBK bytes
 * and closes it again.
 */
package com.talderia.lmsys;

import com.talderia.mcframe.MCFacade;

import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 串口打印机
 * 文字按GBK编码写入打印机串口设备，设备路径为FDMSys.xml中printer节点的port属性
 * 调用者在界面线程或数据库锁内，写入在单独的线程中按顺序进行
 */
public class SerialPortPrinter {

	private static SerialPortPrinter printer;

	/**
	 * A single thread, so texts never interleave and print in the order Write was called.
	 */
	private ExecutorService writer = Executors.newSingleThreadExecutor();

	public static synchronized SerialPortPrinter getSerialPortPrinter() {
		if (printer == null) {
			printer = new SerialPortPrinter();
		}
		return printer;
	}

	/**
	 * 打印文字
	 * @param text
	 */
	public void Write(final String text) {
		writer.execute(new Runnable() {
			public void run() {
				try {
					// The port path is read per job, so a config change applies to the next write;
					// opened in append mode.
					FileOutputStream out = new FileOutputStream(MCFacade.Instance().GetSysCfgAttr("printer", "port"), true);
					try {
						out.write(text.getBytes("GBK"));
					} finally {
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
