/*
 * Runs one polling round at a time over a set of numbered units on a single background worker
 * thread. Reset loads the units as unhandled, stores the callback, timeout and delay, and moves to
 * READY. Exec then moves to RUNNING and wakes the worker. The worker repeatedly picks an unhandled
 * unit, has the callback fill a buffer, and sends it through Host. It waits up to 100 ms for
 * RecvData, which marks a unit handled when the callback's Profiler accepts the reply. A round
 * ends with Over when every unit is handled, on timeout or on an exception; Stop ends it without
 * Over.
 */
package com.talderia.mcframe.support;

import android.annotation.SuppressLint;

import com.talderia.mcframe.ILoopCardInteraction;
import com.talderia.mcframe.lib.Host;
import com.talderia.mcframe.lib.MContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("UseSparseArrays")
public class LoopCardInterHost {
	/**
	 * READY is set only by Reset and RUNNING only by Exec; the worker or Stop returns the state to
	 * IDLE.
	 */
	private enum LCIHStat {
		IDLE,
		READY,
		RUNNING
	}

	private static Object singleton = new Object();
	/**
	 * Volatile, so the unlocked first null check in Instance sees a fully built instance.
	 */
	private static volatile LoopCardInterHost lcih;
	private Object lockExec = new Object();
	/**
	 * Set under lockExec before notify, so a notify sent before the worker reaches wait is not
	 * lost.
	 */
	private boolean ExecCTL = false;
	/**
	 * RecvData notifies on this lock to cut the worker's 100 ms reply wait short.
	 */
	private Object lockSync = new Object();
	private String tag = "LoopCardInterHost";

	private ILoopCardInteraction m_lci;
	/**
	 * Maps unit number to whether it was handled this round; RecvData writes it while the worker
	 * iterates it.
	 */
	private Map<Integer,Boolean> mapLoopCardTaskStat = new ConcurrentHashMap<Integer,Boolean>();
	/**
	 * Reused for every send; LoopCardTask fills it and returns the length to send.
	 */
	private byte sendBuf[] = new byte[512];
	private int m_timeOut;
	private int m_delay;
	private volatile LCIHStat m_stat = LCIHStat.IDLE;

	private LoopCardInterHost() {
		ThrExec thrExec = new ThrExec();
		thrExec.start();
	}
	
	public static LoopCardInterHost Instance() {
		if (lcih == null) {
			synchronized (LoopCardInterHost.singleton) {
				if (lcih == null) {
					lcih = new LoopCardInterHost();
					return lcih;
				}
			}
		}
		return lcih;
	}
	
	/**
	 * Duplicate numbers collapse into one entry; a negative timeout becomes 0.
	 */
	public void Reset(List<Integer> loopCardNo, ILoopCardInteraction lci, int timeOut, int delay) {
		mapLoopCardTaskStat.clear();
		
		for (int i = 0; i < loopCardNo.size(); i++) {
			mapLoopCardTaskStat.put(loopCardNo.get(i), false);
		}
		
		m_lci = lci;
		m_stat = LCIHStat.READY;
		
		if (timeOut >= 0) {
			m_timeOut = timeOut;
		}
		else {
			m_timeOut = 0;
		}
		
		m_delay = delay;
		
		MContext.Instance().GetDebugTools().Log(tag, "Reset", m_stat.toString(), 0);
	}
	
	/**
	 * Synchronized so only one caller can move READY to RUNNING and get true.
	 */
	public synchronized boolean Exec() {
		try {
			
			if (m_stat == LCIHStat.READY) {
				m_stat = LCIHStat.RUNNING;

				synchronized (lockExec) {
					MContext.Instance().GetDebugTools().Log(tag, "Exec", "notify", 0);
					ExecCTL = true;
					lockExec.notify();
				}

				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return true;
			} else {
				return false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The worker sees IDLE only at its next cycle check, so a send already under way still
	 * finishes.
	 */
	public void Stop() {
		m_stat = LCIHStat.IDLE;
		
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void RecvData(int busNo, int address, RecvResult result, int[] frameData) {
		// Replies arriving outside a round are dropped without notifying.
		if (m_stat == LCIHStat.RUNNING) {
			if (m_lci.Profiler(busNo, address, result, frameData)) {
				mapLoopCardTaskStat.put(address, true);
				m_lci.Receiver(busNo, address, result, frameData);
			}

			synchronized (lockSync) {
				lockSync.notify();
			}
		}
	}

	/**
	 * 线程 - 执行检测轮转任务
	 */
	private class ThrExec extends Thread {

		private String func = "ThrExec";

		@Override
		public void run() {
			MContext.Instance().GetDebugTools().Log(tag, func, "thrStart", 0);
			
			while (true) {				
				try {
					/**
					 * 等待Exec()方法
					 */
					synchronized (lockExec) {
						if (!ExecCTL) {
							MContext.Instance().GetDebugTools().Log(tag, func, "thrWait", 0);
							lockExec.wait();
						}
					}

					MContext.Instance().GetDebugTools().Log(tag, func, "thrBegin", 0);

					/**
					 * 轮转任务开始记录时间
					 */
					long beginTime = System.currentTimeMillis();
					/**
					 * 开始进行预处理，检测没有被处理的监测单元
					 */
					int index;
					boolean itHasNext;
					Set<Entry<Integer, Boolean>> se;
					Iterator<Entry<Integer, Boolean>> it;
					List<Integer> successNum;
					// The iterator is kept across cycles, so each cycle resumes after the unit
					// last sent to.
					se = mapLoopCardTaskStat.entrySet();
					it = se.iterator();
					index = 0;
					successNum = new ArrayList<Integer>();

					try {
						while (m_stat != LCIHStat.IDLE) {
							/**
							 * 循卡任务循环一次
							 */
							MContext.Instance().GetDebugTools().Log(tag, func, "FunCycle", 0);

							long nowTime = System.currentTimeMillis();
							itHasNext = false;

							// Stops at the first unhandled unit and collects handled ones into
							// successNum along the way.
							while (it.hasNext()) {
								itHasNext = true;
								/**
								 * 遍历检测单元，直到找到没有进行处理的检测单元跳出循环
								 * 但如果找不到的情况下则说明所有单元均已经处理
								 */
								Entry<Integer, Boolean> e = it.next();

								if (e.getValue() == false) {
									index = e.getKey();
									break;
								}
								else {
									if (!successNum.contains(e.getKey())) {
										successNum.add(e.getKey());
									}
								}
							}

							// With three units all marked true, successNum holds 3, so Over(false)
							// ends the round; an empty map ends at once.
							if (successNum.size() == mapLoopCardTaskStat.size()) {
								/**
								 * 已经轮转完毕
								 */
								m_lci.Over(false, mapLoopCardTaskStat);
								m_stat = LCIHStat.IDLE;
								break;
							} else if ((nowTime - beginTime) > m_timeOut) {
								/**
								 * 轮转超时
								 */
								m_lci.Over(true, mapLoopCardTaskStat);
								m_stat = LCIHStat.IDLE;
								break;
							} else if (!itHasNext) {
								it = mapLoopCardTaskStat.entrySet().iterator();
							} else {
								/**
								 * 继续轮转
								 */
								int dataLen = m_lci.LoopCardTask(sendBuf);

								// Sends on bus 1 to the pending unit's number.
								Host.Instance().LoopCardInterSend(1, index, sendBuf, dataLen, MContext.Instance().getIProl());

								/**
								 * 等待最多100ms
								 */
								synchronized (lockSync) {
									lockSync.wait(100);
								}

								Thread.sleep(m_delay);
							}

							MContext.Instance().GetDebugTools().Log(tag, func, "FunNext", 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure inside the round is reported to the callback as a timeout.
						m_stat = LCIHStat.IDLE;
						m_lci.Over(true, mapLoopCardTaskStat);
					}

					// Cleared so the worker blocks again until the next Exec.
					ExecCTL = false;
					MContext.Instance().GetDebugTools().Log(tag, func, "thrEnd", 0);
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
		}
	}
}
