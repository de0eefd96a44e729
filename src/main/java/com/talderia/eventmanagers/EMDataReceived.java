/*
 * Keeps one shared dispatcher that delivers incoming MCEvent data to registered ILDataReceived
 * listeners. getEventManager creates the single instance lazily with double-checked locking on a
 * volatile field. The listener set is created on the first AddListener, so removing, clearing or
 * notifying before that does nothing.
 */
package com.talderia.eventmanagers;

import com.talderia.events.EVDataReceived;
import com.talderia.listeners.ILDataReceived;
import com.talderia.mcframe.MCEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class EMDataReceived {
	private static volatile EMDataReceived em;
	private static Object object = new Object();

	private Collection<ILDataReceived> listeners;

	private EMDataReceived() {
	}

	public static EMDataReceived getEventManager() {
		if (em == null) {
			synchronized (object) {
				if (em == null) {
					em = new EMDataReceived();
				}
			}
		}
		return em;
	}

	public void AddListener(ILDataReceived listen) {
		if (this.listeners == null) {
			this.listeners = new HashSet<ILDataReceived>();
		}
		this.listeners.add(listen);
	}

	public void RemoveListener(ILDataReceived listen) {
		if (this.listeners != null) {
			this.listeners.remove(listen);
		}
	}

	public void ListenersClear() {
		if (this.listeners != null) {
			this.listeners.clear();
		}
	}

	public void notifyListeners(MCEvent me) {
		EVDataReceived event;
		ILDataReceived listen;
		if (listeners != null) {
			Iterator<ILDataReceived> iter = listeners.iterator();
			while (iter.hasNext()) {
				// Each listener gets its own new EVDataReceived. The HashSet gives no fixed call
				// order, and adding the same listener twice still means one call.
				event = new EVDataReceived(this, me);
				listen = iter.next();
				listen.ReceiveData(event);
			}
		}
	}
}
