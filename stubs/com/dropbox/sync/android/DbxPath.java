/* Stand-in for the Dropbox Sync SDK's path: a path from the Dropbox's root, such as "/1234/a.mss". */
package com.dropbox.sync.android;

public class DbxPath {

	private final String path;

	public DbxPath(String path) {
		// No check of the path is made here, unlike the SDK.
		this.path = path.startsWith("/") ? path : "/" + path;
	}

	@Override
	public String toString() {
		return path;
	}
}
