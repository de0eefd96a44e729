/*
 * Queues Entity objects and saves them one at a time on a background thread started by the
 * constructor, so Append returns without waiting for a save. execCTL, guarded by lockExec, tells
 * whether the worker should keep draining: Append sets it and wakes the worker, and GetFirstOfQue
 * clears it once the queue is empty, after which the worker waits. finish is set when the worker
 * goes idle and cleared by Append.
 */
package com.talderia.mcframe.lib;

import com.talderia.mcframe.persistence.Entity;

import java.util.concurrent.ConcurrentLinkedQueue;

/** 数据库插入线程池，插入动作采取异步方式执行
 * 
 *
 */
public class SqlPool {
    private ConcurrentLinkedQueue<Entity> que;
	private String module;
    private Object lockExec;
    private boolean execCTL;
	private ThrSqlExec thrSqlExec;
	private boolean finish;
	
	public SqlPool()	{
        que = new ConcurrentLinkedQueue<Entity>();
        module="SqlPool";
        lockExec=new Object();
        thrSqlExec=new ThrSqlExec();
        thrSqlExec.start();
	}
	
	public boolean GetFinish(){return finish;}

    /**
     * Notifies only when execCTL was false, because that is the only state in which the worker
     * waits.
     */
    public void Append(Entity ey){
        finish=false;
        que.add(ey);
        synchronized (lockExec) {
            if (!execCTL) {
                execCTL = true;
                lockExec.notify();
            }
        }
	}
    /**
     * Called by the worker while it holds lockExec. On an empty queue it clears execCTL and
     * returns null, so the next pass of the loop waits.
     */
    private Entity GetFirstOfQue() {
        Entity ey = null;
        if (!que.isEmpty())
			ey = que.poll();
		else{

            synchronized (lockExec) {
                execCTL = false;
            }
		}
        return ey;
	}
    private class ThrSqlExec extends Thread {
        private String func = "ThrSqlExec";

        @Override
        public void run() {
            MContext.Instance().GetDebugTools().Log(module, func, "thrStart", 0);
            // The outer loop re-enters the drain loop after an interrupted wait, so the thread
            // keeps running.
            while (true) {
                try {
                    while (true) {
                        Entity ey = null;
                        synchronized (lockExec) {
                            if (!execCTL) {
                                MContext.Instance().GetDebugTools().Log(module, func, "thrWaitExec", 0);
                                finish=true;
                                // wait releases lockExec, which lets Append enter, set execCTL and
                                // notify.
                                lockExec.wait();
                            }
                            ey=GetFirstOfQue();
                        }
                        if(ey!=null){
                            // Save runs outside the lock, so callers of Append are not blocked
                            // while an entity is being saved.
                            ey.Save();
                            MContext.Instance().GetDebugTools().Log(module, func, "SqlExec Success", 1);
                        }
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
		}
	}	
}
