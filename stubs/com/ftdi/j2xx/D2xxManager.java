/*
 * Stand-in for FTDI's D2XX Android driver (com.ftdi.j2xx), which no package registry serves.
 * Instead of USB devices it finds the stand-in logger (standin.DataLogger) while one is attached.
 * Only the members that the app calls are here.
 */
package com.ftdi.j2xx;

import android.content.Context;

import standin.DataLogger;

public class D2xxManager {

	public static final byte FT_DATA_BITS_8 = 8;
	public static final byte FT_STOP_BITS_1 = 0;
	public static final byte FT_PARITY_NONE = 0;

	public static class D2xxException extends Exception {
		public D2xxException(String message) {
			super(message);
		}
	}

	private static D2xxManager instance;

	private D2xxManager() {
	}

	public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
		if (context == null)
			throw new D2xxException("No context");
		if (instance == null)
			instance = new D2xxManager();
		return instance;
	}

	/** Returns the number of devices found: one while a logger is attached. */
	public int createDeviceInfoList(Context context) {
		return DataLogger.attached() != null ? 1 : 0;
	}

	/** Opens the device at the index, or returns null when there is none. */
	public FT_Device openByIndex(Context context, int index) {
		DataLogger logger = DataLogger.attached();
		if (logger == null || index != 0)
			return null;
		return new FT_Device(logger);
	}
}
