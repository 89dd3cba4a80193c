/*
 * Holds a DbxFileSystem for the linked account, or null when none is linked or opening it failed,
 * and every upload checks for null first. uploadFile copies one file, while rescanRootFolder walks
 * the root folder on the main thread and uploads each file whose Dropbox path is absent. Both map
 * a local file to its Dropbox path the same way, through getDbxPath.
 */
package cz.renlebex.comet.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import cz.renlebex.comet.Preferences;

import java.io.File;
import java.io.IOException;

/**
 * Copies saved files into the linked Dropbox, each under its path relative to the root folder.
 */
public class DropBoxHelper {

	private final Context mContext;
	private final DbxAccountManager mDbxAcctMgr;
	private DbxFileSystem mFileSystem;

	public DropBoxHelper(Context context) {
		this(context, DbxAccountManager.getInstance(context, Preferences.APP_KEY, Preferences.APP_SECRET));
	}

	public DropBoxHelper(Context context, DbxAccountManager manager) {
		mContext = context;
		mDbxAcctMgr = manager;
		reload();
	}

	/** Takes up a newly linked or unlinked account. */
	public void reload() {
		// Cleared first so that an unlinked account, or a failure to open the file system, leaves
		// uploads switched off.
		mFileSystem = null;
		if (mDbxAcctMgr.hasLinkedAccount()) {
			try {
				mFileSystem = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Returns whether the file was copied; false while no account is linked. */
	public boolean uploadFile(File file) {
		if (mFileSystem == null)
			return false;
		try {
			DbxFile dbxFile = mFileSystem.create(getDbxPath(file));
			try {
				dbxFile.writeFromExistingFile(file, false);
			} finally {
				dbxFile.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Uploads each file under the root folder that the Dropbox doesn't hold yet, when Dropbox is on
	 * and linked. It is posted, so that it runs after a preference change that switches Dropbox on
	 * has been saved.
	 */
	public void rescanRootFolder() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Both conditions are checked when the posted task runs, not when it is posted.
				if (Preferences.isDropboxEnabled(mContext) && mFileSystem != null)
					uploadMissing(getRootFolder());
			}
		});
	}

	private void uploadMissing(File folder) {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				uploadMissing(file);
			else {
				try {
					if (!mFileSystem.exists(getDbxPath(file)))
						uploadFile(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private File getRootFolder() {
		return new File(FileHelper.getSDpath() + Preferences.getRootFolder(mContext));
	}

	private DbxPath getDbxPath(File file) {
		String root = getRootFolder().getAbsolutePath();
		String path = file.getAbsolutePath();
		// Root "/sd/Logger" and file "/sd/Logger/12345678/old.mss" give "/12345678/old.mss"; the
		// separator keeps "/sd/Logger2/x" from counting as inside, and a file outside the root
		// goes to the top level under its name.
		return new DbxPath(path.startsWith(root + File.separator) ? path.substring(root.length()) : file.getName());
	}
}
