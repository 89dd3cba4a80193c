/*
 * Drives a data logger through AndDevComm, gathers its replies into MssFile and records each
 * step's outcome in Results. After initiate has set up the link and the file, download reads the
 * configuration, clock and firmware, then reads memory segments until MssFile stops expecting
 * more. writeHead then appends the text head after the body, and finish closes both layers. Each
 * reply is read as a status byte at index 1, where zero means success, followed by the payload
 * from index 2.
 */
package cz.renlebex.comet.device;

import android.content.Context;

import com.ftdi.j2xx.D2xxManager;

import cz.renlebex.comet.utils.LogHelper;

public class Device 
{
	private static final String className = "Device";
	
	
	/**
	 * Five-byte command frames: for the memory read, download recomputes the last byte with
	 * countCRC over the first four, while these fixed frames are sent exactly as written.
	 */
	private static final byte[] CMD_READ_RTC = {(byte)1, (byte)255, (byte)255, (byte)255, (byte)254};
	/**
	 * Not final: download rewrites byte 1 with the segment index and byte 4 with its checksum
	 * before every request, and being synchronized keeps two calls from interleaving those writes.
	 */
	private static byte[] cmd_read_mem = {(byte)3, (byte)0, (byte)0,(byte)0xff,(byte)2};
	private static final byte[] CMD_ERASE_MEM = {(byte)6, (byte)255, (byte)0xaa, (byte)255, (byte)0xae};	
	private static final byte[] CMD_READ_SW = {(byte)7, (byte)255, (byte)255, (byte)255, (byte)4};	
	private static final byte[] CMD_READ_FW = {(byte)9, (byte)255, (byte)255, (byte)255, (byte)6};
	private static final byte[] CMD_RESET = {(byte)11, (byte)255, (byte)255, (byte)255, (byte)8};
		
	/**
	 * Set only once both layers have initiated, and cleared by finish only once both have closed;
	 * download and writeHead return false while it is clear.
	 */
	private static boolean initiated = false; 
	
	/**
	 * Does nothing once it has succeeded. Each retry after a failure clears all Results flags
	 * first. Returns true only when both the communication layer and MssFile are ready. MssFile is
	 * initiated with true, which selects the day-first date in the file head.
	 */
	static public boolean initiate(Context aContext, D2xxManager aD2xxManager )
	{
		if ( !  initiated )
		{

			
			Results.initiate();
			
			if ( AndDevComm.initiate(aContext, aD2xxManager) )
			{		
				Results.reset(Results.FLAG_FAIL_DEV_INIT);
				
				if ( MssFile.initiate(true) )
				{
					Results.reset(Results.FLAG_FAIL_MSS_INIT);
					initiated = true;
				}
				else
				{
					Results.set(Results.FLAG_FAIL_MSS_INIT);
				}
			}
			else
			{
				Results.set(Results.FLAG_FAIL_DEV_INIT);
			}
		}
		
		
		return initiated;
	}

	
	
	/**
	 * Stops at the first missing or failed reply, leaving whatever was already stored in MssFile;
	 * a null reply or an exception sets UNKNOWN, and a nonzero status sets the step's own flag.
	 */
	public synchronized static boolean download()
	{
		boolean status = true;
		
		
		// Segment index sent in the read frame, counting from 0; the byte cast keeps only its low
		// eight bits.
		int segment =0;

		if ( ! initiated )
			status = false;
		else
			try
			{
				byte[] data = AndDevComm.sendCommand(CMD_READ_SW);
				if ( data == null )
				{
					Results.set(Results.FLAG_FAIL_DEV_DLOAD_UNKNOWN);

					status = false;
				}
				else if ( data[1] != 0 )
				{
					Results.set(Results.FLAG_FAIL_DEV_DLOAD_GET_SW);
					status = false;
				}
				else
				{
					Results.reset(Results.FLAG_FAIL_DEV_DLOAD_GET_SW);	
					// setSW picks the memory size that writeSegment needs, so the configuration
					// must be read before any segment.
					MssFile.setSW(data, 2);
							
					data = AndDevComm.sendCommand(CMD_READ_RTC);
					if ( data == null )
					{
						Results.set(Results.FLAG_FAIL_DEV_DLOAD_UNKNOWN);
						status = false;
					}
					else if ( data[1] != 0 )
					{
						Results.set(Results.FLAG_FAIL_DEV_DLOAD_GET_RTC);
						status = false;
					}
					else
					{
						Results.reset(Results.FLAG_FAIL_DEV_DLOAD_GET_RTC);	
						MssFile.setRTC(data, 2);
						
						data = AndDevComm.sendCommand(CMD_READ_FW);
						if ( data == null )
						{
							Results.set(Results.FLAG_FAIL_DEV_DLOAD_UNKNOWN);
							status = false;
						}
						else if ( data[1] != 0 )
						{
							Results.set(Results.FLAG_FAIL_DEV_DLOAD_GET_FW);
							status = false;
						}
						else
						{
							Results.reset(Results.FLAG_FAIL_DEV_DLOAD_GET_FW);	
							MssFile.setFW(data, 2);
							
							
							// Ends when status turns false, or at the break once MssFile has the
							// whole memory or two trailing empty segments.
							while ( status  )
							{
								cmd_read_mem[1] = (byte)(segment++);
								cmd_read_mem[4] = AndDevComm.countCRC(cmd_read_mem, 0, cmd_read_mem.length - 1);
																
								data = AndDevComm.sendCommand(cmd_read_mem);
								if ( data == null )
								{
									LogHelper.log("neznámá chyba");
									status = false;
								}
								else if ( data[1] != 0 )
								{
									Results.set(Results.FLAG_FAIL_DEV_DLOAD_GET_DATA);
									status = false;
								}
								else
								{
									MssFile.writeSegment(data, 2);
									
									if ( ! MssFile.expectSegment() )
									{
										Results.reset(Results.FLAG_FAIL_DEV_DLOAD_GET_DATA);	
										Results.reset(Results.FLAG_FAIL_DEV_DLOAD_UNKNOWN);
										break;
									}
								}
								
								// Set after every pass, so it stays set if the loop stops on a
								// failure; only the break above clears it again.
								Results.set(Results.FLAG_FAIL_DEV_DLOAD_UNKNOWN);
							}						
						}
					}					
				}
				
				if ( status )
				{ // kontrola platnosti data
					// fileName starts with 'x' only when MssFile judged the clock invalid, so the
					// download fails on a bad date even though all segments were stored.
					if ( MssFile.fileName().charAt(0) == 'x' )
					{
						status = false;
						Results.set(Results.FLAG_FAIL_DEV_DLOAD_DATE);
					}
					else
						Results.reset(Results.FLAG_FAIL_DEV_DLOAD_DATE);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Results.set(Results.FLAG_FAIL_DEV_DLOAD_UNKNOWN);
				status = false;
			}						
		
		
		return status;
	}
	
	
	public static boolean writeHead(String aDescription, String aProgramVersion)
	{
		boolean status = true;
		
		if ( ! initiated )
			status = false;
		else if ( MssFile.writeHead(aDescription, aProgramVersion) )
			Results.reset(Results.FLAG_FAIL_MSS_WRITE_HEAD);
		else
		{
			status = false;
			Results.set(Results.FLAG_FAIL_MSS_WRITE_HEAD);
		}
		
		
		return status;
	}
	
	
	/**
	 * Does not check initiated; a null reply or an exception counts as an unknown failure, and a
	 * nonzero status as an erase failure.
	 */
	public synchronized static boolean erase()
	{
		boolean status = true;
		
		try
		{
			byte[] data = AndDevComm.sendCommand(CMD_ERASE_MEM);
			if ( data == null )
			{
				Results.set(Results.FLAG_FAIL_DEV_ERASE_UNKNOWN);
				status = false;
			}
			else if ( data[1] != 0 )
			{
				Results.set(Results.FLAG_FAIL_DEV_ERASE_ERASE);
				status = false;
			}
			else
				Results.reset(Results.FLAG_FAIL_DEV_ERASE_ERASE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Results.set(Results.FLAG_FAIL_DEV_ERASE_UNKNOWN);
			status = false;
		}
		
		
		return status;
	}
	
	
	public synchronized static boolean reset()
	{
		boolean status = true;
		
		try
		{	
			byte[] data = AndDevComm.sendCommand(CMD_RESET);
			if ( data == null )
			{
				Results.set(Results.FLAG_FAIL_DEV_ERASE_RESET);
				status = false;
			}
			else if ( data[1] != 0 )
			{
				Results.set(Results.FLAG_FAIL_DEV_ERASE_RESET);
				status = false;				
			}
			else 
				Results.reset(Results.FLAG_FAIL_DEV_ERASE_RESET);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Results.set(Results.FLAG_FAIL_DEV_ERASE_RESET);
			status = false;
		}
		
		
		return status;
	}
	
	
	/**
	 * Closes MssFile only after the link has closed; returns true once nothing is initiated,
	 * including when initiate never ran.
	 */
	public static boolean finish()
	{
		if ( initiated )
			if ( AndDevComm.finish() )
			{
				Results.reset(Results.FLAG_FAIL_DEV_FINISH);
				if ( MssFile.finish() )
				{
					Results.reset(Results.FLAG_FAIL_MSS_FINISH);										
					initiated = false;
				}
				else
				{
					Results.set(Results.FLAG_FAIL_MSS_FINISH);
				}
			}
			else
			{
				Results.set(Results.FLAG_FAIL_DEV_FINISH);
			}
		
		
		return ! initiated;
	}
	
	
	
}
