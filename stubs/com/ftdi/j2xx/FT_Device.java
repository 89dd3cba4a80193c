/*
 * Stand-in for FTDI's D2XX device (com.ftdi.j2xx.FT_Device): passes the bytes written to the
 * stand-in logger and hands its answer back to reads. Only the members that the app calls are here.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;

import standin.DataLogger;

public class FT_Device {

	private DataLogger logger;
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private byte[] received = new byte[0];
	private int receivedPos;
	private int baudRate;

	FT_Device(DataLogger logger) {
		this.logger = logger;
	}

	public synchronized boolean isOpen() {
		return logger != null;
	}

	public synchronized boolean setBaudRate(int baudRate) {
		this.baudRate = baudRate;
		return isOpen();
	}

	public synchronized boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
		// Only 8 data bits are accepted here; the D2XX driver also takes 7.
		return isOpen() && dataBits == D2xxManager.FT_DATA_BITS_8;
	}

	/**
	 * Writes the bytes to the logger, which answers once it holds a whole command. Returns the
	 * number of bytes written, or -1 when the device is closed or the link is not set up.
	 */
	public synchronized int write(byte[] data, int length) {
		if (!isOpen() || baudRate <= 0)
			return -1;
		written.write(data, 0, length);
		if (written.size() >= DataLogger.COMMAND_SIZE) {
			byte[] command = written.toByteArray();
			written.reset();
			// A logger pulled off the cable answers nothing.
			byte[] answer = logger == DataLogger.attached() ? logger.answer(command) : null;
			received = answer != null ? answer : new byte[0];
			receivedPos = 0;
		}
		return length;
	}

	/**
	 * Reads up to length bytes of the logger's answer into data. The stand-in logger answers at
	 * once, so nothing is waited for: fewer bytes than asked mean that no more will come.
	 */
	public synchronized int read(byte[] data, int length, long waitMillis) {
		if (!isOpen())
			return -1;
		int count = Math.min(length, received.length - receivedPos);
		System.arraycopy(received, receivedPos, data, 0, count);
		receivedPos += count;
		return count;
	}

	public synchronized void close() {
		logger = null;
	}
}
