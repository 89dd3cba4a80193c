/* Stand-in for the Dropbox Sync SDK's error. */
package com.dropbox.sync.android;

import java.io.IOException;

public class DbxException extends IOException {

	public DbxException(String message) {
		super(message);
	}
}
