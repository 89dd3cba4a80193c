/*
 * Stand-in for the Dropbox Sync SDK's account manager (com.dropbox.sync.android), which no package
 * registry serves; Dropbox sign-in is not rebuilt. startLink links a stand-in account at once,
 * named after the machine's user, and unlink drops it; both tell the listeners. Only the members
 * that the app calls are here.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DbxAccountManager {

	public interface AccountListener {
		void onLinkedAccountChange(DbxAccountManager manager, DbxAccount account);
	}

	private static DbxAccountManager instance;

	final Context context;
	private DbxAccount linked;
	private final List<AccountListener> listeners = new CopyOnWriteArrayList<AccountListener>();

	private DbxAccountManager(Context context) {
		this.context = context;
	}

	/** One manager per process, that is per application context. */
	public static synchronized DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
		// appKey and appSecret are ignored here; the SDK uses them to identify the app.
		Context application = context.getApplicationContext();
		if (instance == null || instance.context != application)
			instance = new DbxAccountManager(application);
		return instance;
	}

	public synchronized boolean hasLinkedAccount() {
		return linked != null;
	}

	public synchronized DbxAccount getLinkedAccount() {
		return linked;
	}

	public void addListener(AccountListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AccountListener listener) {
		listeners.remove(listener);
	}

	/**
	 * activity and requestCode are ignored; the SDK instead starts its sign-in activity, which
	 * reports back through onActivityResult.
	 */
	public void startLink(Activity activity, int requestCode) {
		DbxAccount account = new DbxAccount(this, new DbxAccountInfo(System.getProperty("user.name")));
		synchronized (this) {
			linked = account;
		}
		for (AccountListener listener : listeners)
			listener.onLinkedAccountChange(this, account);
		account.infoArrived();
	}

	public void unlink() {
		DbxAccount account;
		synchronized (this) {
			account = linked;
			linked = null;
		}
		if (account != null)
			for (AccountListener listener : listeners)
				listener.onLinkedAccountChange(this, account);
	}
}
