/*
 * Stand-in for the data logger at the other end of the FTDI cable (a device, not rebuilt here).
 * It answers the six commands of the logger protocol from its own state: the memory loaded from
 * an image file, its clock read from the machine's clock as BCD registers, SW from the image's
 * size and a plain firmware version. Erase empties the data area, restart counts the restarts.
 * Tests may make it answer a failure status, stay silent, or lose its clock.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DataLogger {

	public static final int COMMAND_SIZE = 5;
	public static final int SEGMENT_SIZE = 256;
	private static final int SMALL_SEGMENTS = 128;
	private static final int LARGE_SEGMENTS = 256;
	/** Segments 0 and 1 hold the configuration, the serial number and the title. */
	private static final int SERVICE_SEGMENTS = 2;
	private static final byte[] FIRMWARE = { 0x01, 0x05 };

	private static DataLogger attached;

	private final byte[] memory;
	private final byte[] sw;
	private Clock clock = Clock.systemDefaultZone();
	private final Map<Integer, Integer> failures = new HashMap<Integer, Integer>();
	private int restarts;

	/** Memory larger than 128 segments makes a 256-segment logger; the rest is empty (0xFF). */
	public DataLogger(byte[] image) {
		int segments = image.length > SMALL_SEGMENTS * SEGMENT_SIZE ? LARGE_SEGMENTS : SMALL_SEGMENTS;
		memory = new byte[segments * SEGMENT_SIZE];
		Arrays.fill(memory, (byte) 0xFF);
		System.arraycopy(image, 0, memory, 0, Math.min(image.length, memory.length));
		sw = new byte[] { 0x10, (byte) (segments == LARGE_SEGMENTS ? 0x20 : 0x00) };
	}

	public static DataLogger fromImage(File image) throws IOException {
		return new DataLogger(Files.readAllBytes(image.toPath()));
	}

	/** Plugs the logger into the cable, or pulls the cable out with null. */
	public static synchronized void attach(DataLogger logger) {
		attached = logger;
	}

	public static synchronized DataLogger attached() {
		return attached;
	}

	/** Answers the command with this status from now on; -1 makes the logger stay silent. */
	public synchronized void fail(int code, int status) {
		failures.put(code, status);
	}

	/** The clock the registers are read from; null stands for a clock that lost its time. */
	public synchronized void setClock(Clock clock) {
		this.clock = clock;
	}

	public synchronized byte[] memory() {
		return memory.clone();
	}

	public synchronized int restarts() {
		return restarts;
	}

	/**
	 * Answers a command (code, three parameters, checksum): the code, a status (0 = success), the
	 * payload and a checksum over all before it. A command with a bad checksum or an unknown code
	 * gets no answer (null).
	 */
	public synchronized byte[] answer(byte[] command) {
		if (command.length != COMMAND_SIZE || command[4] != checksum(command, 4))
			return null;
		int code = command[0];
		Integer status = failures.get(code);
		if (status != null && status < 0)
			return null;
		if (status != null && status != 0)
			return reply(code, status, new byte[0]);

		byte[] payload;
		switch (code) {
		case 1:
			payload = clockRegisters();
			break;
		case 3:
			int segment = command[1] & 0xFF;
			if (segment * SEGMENT_SIZE >= memory.length)
				return reply(code, 1, new byte[0]);
			payload = Arrays.copyOfRange(memory, segment * SEGMENT_SIZE, (segment + 1) * SEGMENT_SIZE);
			break;
		case 6:
			Arrays.fill(memory, SERVICE_SEGMENTS * SEGMENT_SIZE, memory.length, (byte) 0xFF);
			payload = new byte[0];
			break;
		case 7:
			payload = sw.clone();
			break;
		case 9:
			payload = FIRMWARE.clone();
			break;
		case 11:
			++restarts;
			payload = new byte[0];
			break;
		default:
			return null;
		}
		return reply(code, 0, payload);
	}

	private static byte[] reply(int code, int status, byte[] payload) {
		byte[] reply = new byte[payload.length + 3];
		reply[0] = (byte) code;
		reply[1] = (byte) status;
		System.arraycopy(payload, 0, reply, 2, payload.length);
		reply[reply.length - 1] = checksum(reply, reply.length - 1);
		return reply;
	}

	/** The low byte of the sum of the first count bytes. */
	private static byte checksum(byte[] data, int count) {
		int sum = 0;
		for (int i = 0; i < count; ++i)
			sum += data[i] & 0xFF;
		return (byte) sum;
	}

	/** BCD registers: [2] seconds, [3] minutes, [4] hours, [5] day, [6] weekday, [7] month, [8] year. */
	private byte[] clockRegisters() {
		byte[] registers = new byte[16];
		if (clock != null) {
			LocalDateTime now = LocalDateTime.now(clock);
			registers[2] = bcd(now.getSecond());
			registers[3] = bcd(now.getMinute());
			registers[4] = bcd(now.getHour());
			registers[5] = bcd(now.getDayOfMonth());
			registers[6] = bcd(now.getDayOfWeek().getValue());
			registers[7] = bcd(now.getMonthValue());
			registers[8] = bcd(now.getYear() % 100);
		}
		return registers;
	}

	private static byte bcd(int value) {
		return (byte) ((value / 10) << 4 | value % 10);
	}
}
