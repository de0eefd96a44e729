/*
 * Event object carrying an MCEvent payload beside its source; listeners read the payload through
 * getMe.
 */
package com.talderia.events;

import com.talderia.mcframe.MCEvent;

import java.util.EventObject;

public class EVDataReceived extends EventObject {

	private static final long serialVersionUID = 3074799434652197857L;
	MCEvent me;

	public MCEvent getMe() {
		return me;
	}

	public EVDataReceived(Object source, MCEvent me) {
		super(source);
		this.me = me;
	}
}
