/*
 * Keeps one open device in a static field: initiate opens it, sendCommand uses it, and finish
 * closes and clears it, so commands return null before initiate or after finish. sendCommand reads
 * the two-byte head first, because the status in it decides how many bytes remain, then reads the
 * rest under a fresh deadline and checks the checksum.
 */
package cz.renlebex.comet.device;

import android.content.Context;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import cz.renlebex.comet.BuildConfig;
import cz.renlebex.comet.utils.HexBytes;

/**
 * Serial link to the logger through the first FTDI device: a command is 5 bytes (code, three
 * parameters, checksum), a reply is the code, a status (0 = success), the payload and a checksum
 * over all before it.
 */
public class AndDevComm
{
	private static final String LOG = "AndDevComm";

	private static final int BAUD_RATE = 9600;
	/** How long a reply may take to come, in milliseconds. */
	private static final long TIMEOUT = 2000;

	private static FT_Device device = null;


	/**
	 * Opens the first FTDI device and sets up its serial link. Returns false when no device is
	 * found or it cannot be opened.
	 */
	static public boolean initiate(Context aContext, D2xxManager aD2xxManager)
	{
		if ( aD2xxManager == null || aD2xxManager.createDeviceInfoList(aContext) < 1 )
			return false;

		device = aD2xxManager.openByIndex(aContext, 0);
		// Any failure after the device opened closes it through finish, so device is null again
		// and later commands return null.
		if ( device == null || ! device.isOpen()
			|| ! device.setBaudRate(BAUD_RATE)
			|| ! device.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE) )
		{
			finish();
			return false;
		}

		return true;
	}


	/**
	 * Writes the command and reads the reply. Returns null when no whole reply comes in time, or
	 * when it answers another command or its checksum is wrong.
	 */
	static public byte[] sendCommand(byte[] aCommand)
	{
		if ( device == null )
			return null;

		if ( BuildConfig.DEBUG )
			Log.d(LOG, "sent " + HexBytes.toHexStr(aCommand, 0, aCommand.length));

		if ( device.write(aCommand, aCommand.length) != aCommand.length )
			return null;

		// For code 3 with status 0 the rest is 256 payload bytes plus the checksum, 257 bytes,
		// making a 259-byte reply; with a nonzero status the rest is the checksum alone.
		byte[] head = read(2);
		if ( head == null || head[0] != aCommand[0] )
			return null;

		// A failure status comes with no payload.
		byte[] rest = read(( head[1] == 0 ? payloadSize(aCommand[0]) : 0 ) + 1);
		if ( rest == null )
			return null;

		byte[] reply = new byte[head.length + rest.length];
		System.arraycopy(head, 0, reply, 0, head.length);
		System.arraycopy(rest, 0, reply, head.length, rest.length);

		if ( BuildConfig.DEBUG )
			Log.d(LOG, "received " + HexBytes.toHexStr(reply, 0, reply.length));

		// The checksum covers code, status and payload, every byte but the last.
		if ( reply[reply.length - 1] != countCRC(reply, 0, reply.length - 1) )
			return null;

		return reply;
	}


	/**
	 * The low byte of the sum of aCount bytes from aOffset.
	 */
	static public byte countCRC(byte[] aData, int aOffset, int aCount)
	{
		int sum = 0;

		for ( int i = aOffset; i < aOffset + aCount; ++i )
			sum += aData[i] & 0xFF;

		// Bytes 0x03, 0x00 and 0xFF sum to 0x102, giving 0x02; the & 0xFF keeps negative bytes
		// from lowering the sum.
		return (byte)sum;
	}


	static public boolean finish()
	{
		if ( device != null )
		{
			device.close();
			device = null;
		}

		return true;
	}


	/** Payload sizes of the replies: SW 2, RTC 16, FW 2, a memory segment 256, others none. */
	private static int payloadSize(byte aCode)
	{
		switch ( aCode )
		{
			case 1: return 16;
			case 3: return 256;
			case 7:
			case 9: return 2;
			default: return 0;
		}
	}


	/** Reads aCount bytes, or returns null when they don't all come in time. */
	private static byte[] read(int aCount)
	{
		byte[] data = new byte[aCount];
		int got = 0;
		// One deadline covers the whole read, so many slow partial reads can't stretch it past
		// TIMEOUT.
		long end = System.currentTimeMillis() + TIMEOUT;

		while ( got < aCount )
		{
			byte[] buffer = new byte[aCount - got];
			// Waits only what is left of the deadline, but at least 1 ms; zero bytes or an error
			// ends the read with null.
			int count = device.read(buffer, buffer.length, Math.max(1, end - System.currentTimeMillis()));
			if ( count <= 0 )
				return null;
			System.arraycopy(buffer, 0, data, got, count);
			got += count;
		}

		return data;
	}
}
