/*
 * Builds a logger file in data: the body is the raw memory image copied segment by segment, and a
 * text head of CR-separated key=value entries is appended after it. initiate resets the counters,
 * and setSW must run before writeSegment because it fixes how many 256-byte segments the memory
 * holds. setRTC and setFW store the clock and firmware bytes that writeHead and fileName later
 * format. writeSegment trims runs of all-0xFF segments, and once it marks the body complete,
 * expectSegment turns false and writeHead, deviceSerial and deviceTitle become usable. All state
 * is static and shared by every caller.
 */
package cz.renlebex.comet.device;

public class MssFile
{
	private static final int FW_SIZE = 2;
	private static final int SW_SIZE = 2;
	private static final int RTC_SIZE = 16;
	private static final int RTC_REG_SIZE = 1;
	private static final int RTC_REG_MIN = 0;
	private static final int RTC_REG_MAX = RTC_REG_MIN + RTC_SIZE / RTC_REG_SIZE - 1;
	/**
	 * Count of consecutive empty segments that ends the body; deviceUsage also leaves out this
	 * many leading segments.
	 */
	private static final int EE_SEG_CNT_SERV = 2;
	private static final int EE_SEG_SIZE = 256;
	private static final int EE_SIZE = 8192 * 8;
	private static final int EE_SEG_MAX_B = 128;
	/**
	 * 65536 / 256 = 256 segments, against 128 segments (32768 bytes) for EE_SEG_MAX_B.
	 */
	private static final int EE_SEG_MAX_E = EE_SIZE / EE_SEG_SIZE;
	private static final int EE_SEG_MIN = 1;
	
	private static final int MAX_BODY_SIZE = EE_SIZE;
	private static final int MAX_HEAD_SIZE = 127;
	/**
	 * 65536 + 127 = 65663 bytes, room for a full body plus the head.
	 */
	private static final int MAX_FILE_SIZE = MAX_BODY_SIZE + MAX_HEAD_SIZE;
	
	private static final byte EE_CHR_EMPTY = (byte)255;
	private static final byte FILE_CHR_ERR_DATETIME = '?';
	private static final byte FILE_CHR_CR = 0x0d;
	private static final byte FILE_CHR_SPACE = 0x20;
	private static final byte FILE_CHR_SEP_DATE = '.';
	private static final byte FILE_CHR_SEP_TIME = ':';
	private static final byte FILE_CHR_SEP_VERSION = '.';
	
	
	/**
	 * fileName overwrites the digit positions of this template from the clock; the leading "20"
	 * and the separators stay.
	 */
	private static byte[] name_data = {'2','0','0','0','-','0','1','-','0','1','_','0','0','-','0','0','-','0','0','.','m','s','s'};
	private static byte[] no_date_name_data = {'x','x','x','x','-','x','x','-','x','x','_','x','x','-','x','x','-','x','x','.','m','s','s'};
	
	private static final byte[] FILE_STR_DESC1 = {'[','D','e','s','c',']'}; 
	private static final byte[] FILE_STR_DESC2 = {'d','e','s','c','='};
	private static final byte[] FILE_STR_DATETIME = {'d','a','t','e','t','i','m','e','='};
	
	private static final byte[] FILE_STR_PROGVERSION = {'p','r','o','g','v','e','r','s','i','o','n','='};
	private static final byte[] FILE_STR_FIRMWAREVERSION = {'f','i','r','m','w','a','r','e','v','e','r','s','i','o','n','='};
	
	
	/**
	 * Result of the last setRTC validity check, which chooses between real date text and the
	 * fallback in writeHead and fileName.
	 */
	private static boolean good_RTC = false;
	/**
	 * Stays -1 until setSW runs; while it is negative, writeSegment refuses and deviceUsage
	 * returns -1.
	 */
	private static int ee_seg_max = -1;
	/**
	 * Length of the trailing run of all-0xFF segments; reaching EE_SEG_CNT_SERV marks the body
	 * complete.
	 */
	private static int empty_segs = 0;
	private static int body_size = 0;
	private static int head_size = 0;
	private static boolean initiated = false;
	private static boolean czech_date = true;
	private static byte[] data_SW = new byte[SW_SIZE];
	private static byte[] data_FW = new byte[FW_SIZE];
	private static byte[] data_RTC = new byte[RTC_SIZE];

	/** binární data souboru */
	public static final byte[] data = new byte[MAX_FILE_SIZE];
	
	
	/* *** Třídní metody *****************************************************************/

	
	public static boolean initiate(boolean aCzech_date)
	{
		// Only the first call after finish resets the counters and stores the date order; data and
		// the stored version bytes are not cleared.
		if ( ! initiated )
		{
			MssFile.czech_date = aCzech_date;
			good_RTC = false;
			ee_seg_max = -1;
			empty_segs = 0;
			body_size = head_size = 0;
			initiated = true;
		}
		
		
		return initiated;
	}
	
	
	public static boolean setSW( byte[] aData, int aPos )
	{
		boolean status = true;
		
		if ( aData == null || aPos < 0 || aPos > aData.length - SW_SIZE || ! initiated )
			status = false;
		else
		{
			System.arraycopy(aData, aPos, data_SW, 0, SW_SIZE);
			
			// Bit 0x20 of the second byte selects the memory size: clear gives 128 segments, set
			// gives 256.
			if ( ( data_SW[1] & 0x20 ) == 0 )
				ee_seg_max = MssFile.EE_SEG_MAX_B;
			else
				ee_seg_max = MssFile.EE_SEG_MAX_E;
		}
		
		
		return status;
	}
	
	
	public static boolean setFW( byte[] aData, int aPos )
	{
		boolean status = true;
		
		if ( aData == null || aPos < 0 || aPos > aData.length - FW_SIZE || ! initiated )
			status = false;
		else
			System.arraycopy(aData, aPos, data_FW, 0, FW_SIZE);
		
		
		return status;
	}
	
	
	public static boolean setRTC( byte[] aDataRTC, int aPos )
	{
		boolean good_RTC = true;
		
		if ( aDataRTC == null || aPos < 0 || aPos > aDataRTC.length - RTC_SIZE || ! initiated )
			good_RTC = false;
		else
		{
			System.arraycopy(aDataRTC, aPos, data_RTC, 0, RTC_SIZE);
			// Clock bytes are BCD and the masks keep only the tens bits, e.g. 0x59 gives 5*10+9 =
			// 59 seconds.
			int sec = ((data_RTC[2] & 0x70) >> 4) * 10 + (data_RTC[2] & 0x0f);
			int min = ((data_RTC[3] & 0x70) >> 4) * 10 + (data_RTC[3] & 0x0f);
			int hour = ((data_RTC[4] & 0x30) >> 4) * 10 + (data_RTC[4] & 0x0f);
			int day = ((data_RTC[5] & 0x30) >> 4) * 10 + (data_RTC[5] & 0x0f);
			int month = ((data_RTC[7] & 0x10) >> 4) * 10 + (data_RTC[7] & 0x0f);
			int year = ((data_RTC[8] & 0xf0) >> 4) * 10 + (data_RTC[8] & 0x0f);
			int day_hi;
			
			if ( month == 2 )
				if ( year % 4 == 0 )
					day_hi = 29;
				else
					day_hi = 28;
			else
				day_hi = 30 + ( ( month / 8 + month ) % 2 ); // 30 nebo 31 dní
			
			if ( day < 1 || day > day_hi || month < 1 || month > 12 || year < 0 || year > 99 
				|| sec < 0 || sec > 59 || min < 0 || min > 59 || hour < 0 || hour > 24 
				|| ( min != 0 || sec != 0 ) && hour == 24 )
			{
				good_RTC = false;
			}
			
			// The validity goes into the field; the return value only reports that the 16 bytes
			// were copied.
			MssFile.good_RTC = good_RTC;
			good_RTC = true;
		}
		
		return good_RTC;
	}
	
	
	public static boolean writeSegment( byte[] aData, int aPos )
	{
		boolean status = true;
		
		if ( aData == null || aPos < 0 || aPos > aData.length - EE_SEG_SIZE || ! initiated 
			|| ee_seg_max < 0 || empty_segs >= EE_SEG_CNT_SERV )
			status = false;
		else
		{
			// Bytes held from segment EE_SEG_MIN up to ee_seg_max, e.g. 128 segments give 32768.
			int ee_size = ( ee_seg_max - EE_SEG_MIN + 1 ) * EE_SEG_SIZE;
			
			
			if ( ee_size > body_size )
			{				
				// Counted as empty up front and reset to 0 by any non-0xFF byte, so after the loop
				// it holds the trailing run of empty segments.
				++empty_segs;
				
				for ( int i = 0; i < EE_SEG_SIZE; ++i )
				{
					data[body_size++] = aData[aPos + i];
					
					if ( aData[aPos + i] != EE_CHR_EMPTY )
						empty_segs = 0;
				}
				
				// Whole memory read: the trailing empty segments are dropped and the counter is
				// set to the stop value, so later calls are refused.
				if ( ee_size <= body_size )
				{ // přečtena celá paměť
					body_size -= empty_segs * EE_SEG_SIZE; 
					empty_segs = EE_SEG_CNT_SERV;													
				}
				else if ( empty_segs >= EE_SEG_CNT_SERV )
					body_size -= EE_SEG_CNT_SERV * EE_SEG_SIZE;
			}
			else
				status = false;
		}
		
		
		return status;
	}
	
	
	public static boolean expectSegment()
	{
		boolean expect = true;
				
		if ( ! initiated ||  empty_segs >= EE_SEG_CNT_SERV )
			expect = false;		
		
		
		return expect;
	}
	
	
	/**
	 * Writes the head from offset body_size, so it needs a completed body; a second call
	 * overwrites the previous head in place.
	 */
	public static boolean writeHead(String aDescription, String aProgramVersion)
	{
		boolean status = true;

		
		if ( ! initiated || empty_segs < EE_SEG_CNT_SERV)
			status = false;
		else
		{
			int i;
			int index = body_size;
			byte day_l, day_h, month_l, month_h, year_l, year_h;
			byte sec_l, sec_h, min_l, min_h, hour_l, hour_h;
			
			
			data[index++] = FILE_CHR_CR;
			System.arraycopy(FILE_STR_DESC1, 0, data, index, FILE_STR_DESC1.length);			
			index += FILE_STR_DESC1.length;

			data[index++] = FILE_CHR_CR;
			System.arraycopy(FILE_STR_DESC2, 0, data, index, FILE_STR_DESC2.length);
			index += FILE_STR_DESC2.length;	

			// popis
			if ( aDescription == null )
				for ( i = 272; i < 272+32; ++i )
				{
					// With no description given, the logger title at bytes 272 to 303 is copied
					// instead, up to the first 0xFF.
					if ( data[i] == EE_CHR_EMPTY )
						break;
					data[index++] = data[i];
				}
			else
			{
				byte[] buf = aDescription.getBytes();
				// The head's room holds the 32 bytes of the logger title; a longer description is
				// cut only where the body leaves no room for the rest of it.
				int length = Math.min(buf.length, MAX_BODY_SIZE - body_size + 32);
				System.arraycopy(buf, 0, data, index, length);
				index += length;
			}
			
			
			// datum a čas
			data[index++] = FILE_CHR_CR;
			System.arraycopy(FILE_STR_DATETIME, 0, data, index, FILE_STR_DATETIME.length);
			index += FILE_STR_DATETIME.length;
			
			// With an invalid clock, a single '?' stands for the whole date and time.
			if ( good_RTC )
			{
				// Adding '0' turns each BCD nibble into an ASCII digit, e.g. day byte 0x07 gives
				// '0','7'.
				day_l = (byte)( ( data_RTC[5] & 0x0f ) + '0' );
				day_h = (byte)( ( ( data_RTC[5] & 0x30 ) >> 4 ) + '0' );
				month_l = (byte)( ( data_RTC[7] & 0x0f ) + '0' );
				month_h = (byte)( ( ( data_RTC[7] & 0x10 ) >> 4 ) + '0' );
				year_l = (byte)( ( data_RTC[8] & 0x0f ) + '0' );
				year_h = (byte)( ( ( data_RTC[8] & 0xf0 ) >> 4 ) + '0' );
				sec_l = (byte)( ( data_RTC[2] & 0x0f ) + '0' );
				sec_h = (byte)( ( ( data_RTC[2] & 0x70 ) >> 4 ) + '0' );
				min_l = (byte)( ( data_RTC[3] & 0x0f ) + '0' );
				min_h = (byte)( ( ( data_RTC[3] & 0x70 ) >> 4 ) + '0' );
				hour_l = (byte)( ( data_RTC[4] & 0x0f ) + '0' );
				hour_h = (byte)( ( ( data_RTC[4] & 0x30 ) >> 4 ) + '0' );
				
				if ( czech_date )
				{ // dd.mm.yyyy hh:mm:ss
					data[index++] = day_h;
					data[index++] = day_l;
					data[index++] = FILE_CHR_SEP_DATE;
					data[index++] = month_h;
					data[index++] = month_l;
				}
				else
				{ // mm.dd.yyyy hh:mm:ss
					data[index++] = month_h;
					data[index++] = month_l;
					data[index++] = FILE_CHR_SEP_DATE;
					data[index++] = day_h;
					data[index++] = day_l;
				}
				
				data[index++] = FILE_CHR_SEP_DATE;
				// The clock holds only two year digits, so the century is written as 20.
				data[index++] = (byte)'2';
				data[index++] = (byte)'0';
				data[index++] = year_h;
				data[index++] = year_l;
				data[index++] = FILE_CHR_SPACE;
				data[index++] = hour_h;
				data[index++] = hour_l;
				data[index++] = FILE_CHR_SEP_TIME;
				data[index++] = min_h;
				data[index++] = min_l;
				data[index++] = FILE_CHR_SEP_TIME;
				data[index++] = sec_h;
				data[index++] = sec_l;
			}
			else
				data[index++] = FILE_CHR_ERR_DATETIME;
						
			// verze programu
			data[index++] = FILE_CHR_CR;
			System.arraycopy(FILE_STR_PROGVERSION, 0, data, index, FILE_STR_PROGVERSION.length);
			index += FILE_STR_PROGVERSION.length;
			
			if ( aProgramVersion != null )
			{
				byte[] buf = aProgramVersion.getBytes();
				System.arraycopy(buf, 0, data, index, buf.length);
				index += buf.length;
			}
			

			// verze firmwaru
			data[index++] = FILE_CHR_CR;
			System.arraycopy(FILE_STR_FIRMWAREVERSION, 0, data, index, FILE_STR_FIRMWAREVERSION.length);
			index += FILE_STR_FIRMWAREVERSION.length;
			
			// Each firmware byte prints as two digits, e.g. 0x12 0x05 gives 12.05.
			data[index++] = (byte)( ( ( data_FW[0] & 0xf0 ) >> 4 ) + '0' );
			data[index++] = (byte)( ( data_FW[0] & 0x0f ) + '0' );
			data[index++] = FILE_CHR_SEP_VERSION;
			data[index++] = (byte)( ( ( data_FW[1] & 0xf0 ) >> 4 ) + '0' );
			data[index++] = (byte)( ( data_FW[1] & 0x0f ) + '0' );

			// konfigurace
			data[index++] = FILE_CHR_CR;
			// The two configuration bytes are copied raw, not as text.
			System.arraycopy(data_SW, 0, data, index, data_SW.length);
			index += data_SW.length;
			
			
			// délka [data]
			int length = body_size - 1;
			// Stores body_size - 1 as four little-endian bytes, e.g. body_size 1024 gives 0xFF
			// 0x03 0x00 0x00.
			for ( i = 0; i < 4; ++i )
			{
				data[index++] = (byte)( length % 256 );
				length /= 256;
			}
			
			// Measured from the body's end, so fileSize can add the two parts together.
			head_size = index - body_size;
		}
		
		
		return status;
	}
	
	
	public static int fileSize()
	{
		int size = 0;
		
		if ( initiated )
			size = body_size + head_size;
		
		return size;
	}
	
	
	public static String fileName()
	{
		String name;
		
		
		if ( ! initiated )
			name = null;
		else if ( good_RTC )
		{
			// yyyy-mm-dd_hh-mm-ss.mss
			name_data[2] = (byte)( ( ( data_RTC[8] & 0xf0 ) >> 4 ) + '0' );
			name_data[3] = (byte)( ( data_RTC[8] & 0x0f ) + '0' );
			name_data[5] = (byte)( ( ( data_RTC[7] & 0x10 ) >> 4 ) + '0' );
			name_data[6] = (byte)( ( data_RTC[7] & 0x0f ) + '0' );
			name_data[8] = (byte)( ( ( data_RTC[5] & 0x30 ) >> 4 ) + '0' );
			name_data[9] = (byte)( ( data_RTC[5] & 0x0f ) + '0' );
			name_data[11] = (byte)( ( ( data_RTC[4] & 0x30 ) >> 4 ) + '0' );
			name_data[12] = (byte)( ( data_RTC[4] & 0x0f ) + '0' );
			name_data[14] = (byte)( ( ( data_RTC[3] & 0x70 ) >> 4 ) + '0' );
			name_data[15] = (byte)( ( data_RTC[3] & 0x0f ) + '0' );
			name_data[17] = (byte)( ( ( data_RTC[2] & 0x70 ) >> 4 ) + '0' );
			name_data[18] = (byte)( ( data_RTC[2] & 0x0f ) + '0' );
			
			name = new String(name_data);
		}
		else
			name = new String(no_date_name_data);
		
		
		return name;
	}
	
	
	public static int deviceSerial()
	{
		int serial = 0;
		
		
		// Reads the first four bytes of the second segment as BCD, e.g. 0x12 0x34 0x56 0x78 gives
		// 12345678; it returns 0 until the body is complete.
		if ( initiated && empty_segs >= EE_SEG_CNT_SERV )
			for ( int i = EE_SEG_SIZE; i < EE_SEG_SIZE + 4; ++i )
			{
				serial *= 100;
				serial += ( ( data[i] & 0xf0 ) >> 4 ) * 10 + ( data[i] & 0x0f );
			}
		
		
		return serial;
	}
	
	
	public static String deviceTitle()
	{
		int i, length;
		String title = null;
		
		
		if ( initiated && empty_segs >= EE_SEG_CNT_SERV )
		{
			// The title takes up to 32 bytes from offset 272 and ends at the first 0xFF.
			i = EE_SEG_SIZE + 16;
			length = 32;
			
			for ( ; i < EE_SEG_SIZE + 16 + 32; ++i )
				if ( data[i] == EE_CHR_EMPTY )
				{
					length = i - (EE_SEG_SIZE + 16);
					break;
				}
			
			title = new String(data, EE_SEG_SIZE + 16, length);
		}
		
		
		return title;
	}
	
	
	public static int deviceUsage()
	{
		int usage = -1;
				
		
		if ( initiated && ee_seg_max >= 0 )
		{
			// Leaves out the first EE_SEG_CNT_SERV segments, e.g. 128 segments with body_size
			// 16640 give 16128 of 32256 bytes, so 50; a body no longer than those segments counts
			// as 0.
			int dta_used = body_size - EE_SEG_CNT_SERV * EE_SEG_SIZE;
			int dta_total = ( ee_seg_max - EE_SEG_MIN + 1 ) * EE_SEG_SIZE - EE_SEG_CNT_SERV * EE_SEG_SIZE;
			
			if ( dta_used < 0 )
				usage = 0;
			else
				usage = dta_used * 100 / dta_total;
		}
		
		
		return usage;
	}
	
	
	public static boolean finish()
	{
		// Only clears the flag; every other field keeps its value until the next initiate.
		if ( initiated )
		{
			initiated = false;
		}
		
		
		return ! initiated;
	}	
	
}
