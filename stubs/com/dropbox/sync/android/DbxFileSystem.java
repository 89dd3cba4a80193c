/*
 * Stand-in for the Dropbox Sync SDK's file system of a linked account. The Dropbox is a local
 * folder, "dropbox" in the app's files folder; nothing leaves the machine. Only the members that
 * the app calls are here.
 */
package com.dropbox.sync.android;

import java.io.File;

public class DbxFileSystem {

	private final DbxAccount account;
	private final File root;

	private DbxFileSystem(DbxAccount account) {
		this.account = account;
		this.root = new File(account.manager.context.getFilesDir(), "dropbox");
	}

	public static DbxFileSystem forAccount(DbxAccount account) throws DbxException {
		if (account == null || !account.isLinked())
			throw new DbxException("Account not linked");
		return new DbxFileSystem(account);
	}

	public boolean exists(DbxPath path) throws DbxException {
		return local(path).exists();
	}

	/** Creates a new, empty file; fails where the path exists already. */
	public DbxFile create(DbxPath path) throws DbxException {
		File file = local(path);
		if (file.exists())
			throw new DbxException("File exists: " + path);
		// Nothing reaches disk until a write, unlike the SDK, which creates the empty file at
		// once.
		return new DbxFile(file);
	}

	private File local(DbxPath path) throws DbxException {
		if (!account.isLinked())
			throw new DbxException("Account unlinked");
		return new File(root, path.toString());
	}
}
