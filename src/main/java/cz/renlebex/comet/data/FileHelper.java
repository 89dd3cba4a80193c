/*
 * Builds the folder a download goes to from external storage, the root folder setting and the
 * logger's title or serial number, then picks a free name there and writes the downloaded bytes
 * from MssFile. getNonConflictFilename and saveFile both go through getLoggerFolder, so the name
 * checked is the name written as long as the settings don't change between the two calls.
 */
package cz.renlebex.comet.data;

import android.content.Context;
import android.os.Environment;

import cz.renlebex.comet.Preferences;
import cz.renlebex.comet.device.MssFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {

	private static final String EXTENSION = ".mss";

	/** External storage, without a trailing separator. */
	public static String getSDpath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Writes the downloaded file (MssFile.data up to MssFile.fileSize) under the given name into the
	 * logger's folder, making the folders. Returns the file, or null on failure.
	 */
	public static File saveFile(Context context, String name) {
		File folder = getLoggerFolder(context);
		// Fails when the path is taken by a plain file, since mkdirs can't make a folder over it.
		if (!folder.isDirectory() && !folder.mkdirs())
			return null;

		File file = new File(folder, name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(MssFile.data, 0, MssFile.fileSize());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}

	/** Returns name + ".mss", with a number added while a file of that name is in the logger's folder. */
	public static String getNonConflictFilename(Context context, String name) {
		File folder = getLoggerFolder(context);
		String filename = name + EXTENSION;
		// With "visit.mss" present, "visit" becomes "visit_1.mss"; the loop ends only at a free
		// name.
		for (int i = 1; new File(folder, filename).exists(); ++i)
			filename = name + "_" + i + EXTENSION;
		return filename;
	}

	/**
	 * External storage + root folder + a folder named by the logger's title or serial number, as
	 * the download directory setting says.
	 */
	private static File getLoggerFolder(Context context) {
		String name = Preferences.getDownloadDirectory(context) == Preferences.LOGGER_NAME
				? MssFile.deviceTitle() : String.valueOf(MssFile.deviceSerial());
		return new File(getSDpath() + Preferences.getRootFolder(context), name);
	}
}
