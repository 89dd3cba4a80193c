/* Stand-in for the Dropbox Sync SDK's account info: the user name alone. */
package com.dropbox.sync.android;

public class DbxAccountInfo {

	public final String userName;

	DbxAccountInfo(String userName) {
		this.userName = userName;
	}
}
