/*
 * Stand-in for the Dropbox Sync SDK's account: its info and the listeners that hear when the info
 * is there. Only the members that the app calls are here.
 */
package com.dropbox.sync.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DbxAccount {

	public interface Listener {
		void onAccountChange(DbxAccount account);
	}

	final DbxAccountManager manager;
	private final DbxAccountInfo info;
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	DbxAccount(DbxAccountManager manager, DbxAccountInfo info) {
		this.manager = manager;
		this.info = info;
	}

	public DbxAccountInfo getAccountInfo() {
		return info;
	}

	public boolean isLinked() {
		return manager.getLinkedAccount() == this;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	void infoArrived() {
		for (Listener listener : listeners)
			listener.onAccountChange(this);
	}
}
