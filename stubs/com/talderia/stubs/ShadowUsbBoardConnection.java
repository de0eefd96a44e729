package com.talderia.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a device: the USB link to the panel's USB board. A Robolectric shadow of UsbDeviceConnection
 * (registered in src/test/resources/robolectric.properties) that hands the app's bulk transfers to UsbBoard.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbBoardConnection {

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return UsbBoard.Transfer(endpoint.getDirection() == UsbConstants.USB_DIR_IN, buffer, length);
	}
}
