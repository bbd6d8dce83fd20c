/*
 * Builds a USB device with one vendor-specific interface and one bulk IN endpoint, registers it
 * with Robolectric's USB manager, and shadows the manager and the connection so that opening needs
 * permission and every bulk read yields the handheld's bytes. device() stores those bytes in the
 * static sends, which Connection.bulkTransfer reads. Because that field is shared, the bytes of
 * the most recent device() or plugIn() call are what every open connection returns.
 */
package de.tudarmstadt.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The USB handheld in the tests, which name Handheld.Manager and Handheld.Connection among their
 * shadows: a device whose product id is the apps' productID, and whose bulk read takes the bytes
 * that it sends.
 */
public class Handheld {

	/**
	 * Shared by all devices and connections and empty at first, so a read before any device() call
	 * returns 0 bytes.
	 */
	static byte[] sends = new byte[0];

	/** A handheld that sends these bytes, not plugged in. */
	public static UsbDevice device(byte[] bytes) {
		sends = bytes;
		UsbInterface intf = new UsbInterface(0, 0, "Handheld", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		// Address 0x81 sets the IN direction bit (0x80) on endpoint 1, so this is the endpoint the
		// app reads from; its packets are at most 64 bytes.
		intf.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration config = new UsbConfiguration(1, "Handheld", 0, 0);
		config.setInterfaces(new UsbInterface[] {intf});
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0, 9308, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] {config}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	/** Plugs in a handheld that sends these bytes. */
	public static UsbDevice plugIn(byte[] bytes) {
		UsbDevice device = device(bytes);
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// True grants the permission that Manager.openDevice checks before it opens the device.
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		return device;
	}

	/** As on a phone, a device opens only with the user's permission. */
	@Implements(UsbManager.class)
	public static class Manager extends ShadowUsbManager {
		@Implementation
		protected UsbDeviceConnection openDevice(UsbDevice device) {
			// Gives null for a device added without permission or whose permission was revoked;
			// tests in both apps rely on this.
			return hasPermission(device) ? super.openDevice(device) : null;
		}
	}

	/** Robolectric's connection only writes outward; this bulk read takes the handheld's bytes. */
	@Implements(UsbDeviceConnection.class)
	public static class Connection extends ShadowUsbDeviceConnection {
		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			// Ignores the endpoint and timeout and copies from the start on each call, so repeated
			// reads give the same bytes again; e.g. sends of 2 bytes with length 64 returns 2 and
			// leaves the rest of buffer untouched.
			int n = Math.min(length, sends.length);
			System.arraycopy(sends, 0, buffer, 0, n);
			return n;
		}
	}
}
