package cz.renlebex.comet.device;

/**
 * Keeps two bit sets. codeMinor gathers every flag ever passed to set or reset. codeMajor holds
 * only the flags whose most recent report was a failure.
 */
public class Results
{
	// Empty
	public static final int FLAG_SUCCEED = 0;
	// Flag mask
	private static final int FLAG_FAIL = 0x0FFFC000;
	
	// Flags
	public static final int FLAG_FAIL_DEV_INIT = 0x00004000;
	public static final int FLAG_FAIL_DEV_FINISH = 0x00008000;
	public static final int FLAG_FAIL_MSS_INIT = 0x00010000;
	public static final int FLAG_FAIL_MSS_FINISH = 0x00020000;
	public static final int FLAG_FAIL_MSS_WRITE_HEAD = 0x00040000;
	
	/* DEV DOWNLOAD FLAGS */
	private static final int FLAG_FAIL_DEV_DLOAD = 0x01F80000;
	public static final int FLAG_FAIL_DEV_DLOAD_GET_SW = 0x00080000;
	public static final int FLAG_FAIL_DEV_DLOAD_GET_RTC = 0x00100000;
	public static final int FLAG_FAIL_DEV_DLOAD_GET_FW = 0x00200000;
	public static final int FLAG_FAIL_DEV_DLOAD_GET_DATA = 0x00400000;
	public static final int FLAG_FAIL_DEV_DLOAD_DATE = 0x00800000;
	public static final int FLAG_FAIL_DEV_DLOAD_UNKNOWN = 0x01000000;

	
	/* DEV ERASE FLAGS */
	private static final int FLAG_FAIL_DEV_ERASE = 0x0E000000;
	public static final int FLAG_FAIL_DEV_ERASE_ERASE = 0x02000000;
	public static final int FLAG_FAIL_DEV_ERASE_RESET = 0x04000000;
	public static final int FLAG_FAIL_DEV_ERASE_UNKNOWN = 0x08000000;

	
	/** Příznaky všech provedených operací (nastavují se při úspěchu i při chybě). */
	static private int codeMinor = 0;
	/** Příznaky operací, které skončily chybou. */
	static private int codeMajor = 0;

	
	
	/**
	 * Vynuluje informace o výsledcích operací.
	 */
	static public void initiate()
	{
		codeMinor = codeMajor = 0;
	}
	
	
	/**
	 * Zaznamená neúspěch operací podle parametru.
	 * @param aTrue příznaky operací
	 */
	static public void set(int aTrue)
	{
		codeMinor |= aTrue;
		codeMajor |= aTrue;
	}
	
	
	/**
	 * Zaznamená úspěch operací podle parametru.
	 * @param aTrue příznaky operací
	 */
	static public void reset(int aTrue)
	{
		codeMinor |= aTrue;
		// Clears the failure but leaves the operation recorded in codeMinor.
		codeMajor &= ~aTrue;
	}
	
	/**
	 * Vrátí příznaky všech provedených operací.
	 */
	static public int getCodeMinor()
	{
		return codeMinor;
	}
	
	
	/**
	 * Vrátí příznaky operací, které skončily chybou.
	 */
	static public int getCodeMajor()
	{
		return codeMajor;
	}
	
	/**
	 * Vrátí informaci, zda je nastaven některý příznak chyby.
	 * @return true, pokud některá operace skončila chybou
	 */
	static public boolean isError()
	{
		return (codeMajor & FLAG_FAIL) != 0;
	}	
}
