/*
 * Listener contract whose ReceiveData method receives an EVDataReceived holding an MCEvent.
 */
package com.talderia.listeners;

import com.talderia.events.EVDataReceived;

import java.util.EventListener;

public interface ILDataReceived extends EventListener {
	public abstract void ReceiveData(EVDataReceived event);
}
