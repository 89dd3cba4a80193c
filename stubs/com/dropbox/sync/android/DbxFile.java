/* Stand-in for the Dropbox Sync SDK's file: a file in the local folder that stands for the Dropbox. */
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DbxFile {

	private final File file;

	DbxFile(File file) {
		this.file = file;
	}

	/** Writes the contents of a local file into this file; shouldSteal is not used here. */
	public void writeFromExistingFile(File source, boolean shouldSteal) throws IOException {
		File parent = file.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Cannot make " + parent);
		Files.copy(source.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Does nothing here; the SDK's close releases the open file.
	 */
	public void close() {
	}
}
