/*
 * Settings screen backed by the default SharedPreferences, plus static accessors that read and
 * write the same keys, so other code can read settings without this activity. onCreate makes sure
 * the root folder exists under the SD path and wires up each preference. Clicking the folder
 * preference opens FolderDialog, and onActivityResult stores the chosen path and rescans Dropbox.
 * The Dropbox link preference shows the linked account's user name through an account-manager
 * listener, which is registered in onCreate and removed in onDestroy.
 */
package cz.renlebex.comet;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccount.Listener;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxAccountManager.AccountListener;

import cz.renlebex.comet.data.DropBoxHelper;
import cz.renlebex.comet.data.FileHelper;

import java.io.File;

@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity {

	private DbxAccountManager mDbxAcctMgr;
	public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	
	/* Request codes */
	private static final int CHOOSE_FOLDER = 500;
	/**
	 * Request codes tell onActivityResult which started activity is returning: CHOOSE_FOLDER for
	 * FolderDialog, and REQUEST_LINK_TO_DBX for the link flow started by startLink.
	 */
	private static final int REQUEST_LINK_TO_DBX = 4897;

	private DropBoxHelper mDropbox;

	/* Settings key */
	private static final String ROOT_FOLDER = "pref_root_folder";
	/**
	 * The root folder is stored as a relative path and appended to FileHelper.getSDpath(), so the
	 * default resolves to the SD path followed by "/Logger".
	 */
	private static final String ROOT_FOLDER_DEF = "/Logger";

	private static final String CLEAR_MEMORY = "pref_clear_memory";
	private static final boolean CLEAR_MEMORY_DEF = false;
	
	private static final String DROPBOX_ENABLED = "pref_dropbox_enabled";
	private static final boolean DROPBOX_ENABLED_DEF = false;
	
	private static final String ADVANCED_DOWNLOAD = "pref_advanced_download";
	private static final boolean ADVANCED_DOWNLOAD_DEF = false; 

	private static final String DROPBOX_LINK = "pref_dropbox_link";
	private static final String DOWNLOAD_DIRECTORY = "pref_download_directory";
	/**
	 * The download directory is stored as a string and parsed to an int by getDownloadDirectory,
	 * which falls back to this value.
	 */
	private static final int DOWNLOAD_DIRECTORY_DEF = 2;
	
	public static final int LOGGER_NAME = 1;
	public static final int LOGGER_SN = 2;

	/* Preferences whose summaries are updated from the UI */
	private Preference mFolderPreference;
	
	private Preference mDropBoxEnabled;
	private Preference mDropBoxLink;
	/**
	 * Kept in a field so that onDestroy can remove the same listener instance from the account
	 * manager.
	 */
	private AccountListener mAccountListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(),
		APP_KEY, APP_SECRET);

		// The helper is given the account manager, so the manager has to be obtained first.
		mDropbox = new DropBoxHelper(getApplicationContext(), mDbxAcctMgr);

		/* Necessary to activate back button on the top actionbar */
		// APP ICON
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		addPreferencesFromResource(R.xml.preferences);

		/*
		 * Check if out root folder exists. Create it if necessary. This is also
		 * in case you can specify custom location of the root folder
		 */
		File root = new File(FileHelper.getSDpath() + getRootFolder(this));
		// mkdirs also creates any missing parent directories, and its boolean result is not
		// checked here.
		if (!root.exists()) {
			root.mkdirs();
		}

		mFolderPreference = findPreference(ROOT_FOLDER);
		if (mFolderPreference != null) {
			mFolderPreference.setSummary(getRootFolder(this));
			mFolderPreference
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							/* Load a folder dialog */
							Intent intent = new Intent(Preferences.this,
									FolderDialog.class);
							// The dialog starts browsing at the current root folder and is limited
							// to the SD path; the chosen folder comes back as RESULT_PATH.
							intent.putExtra("ROOT_PATH",
									FileHelper.getSDpath());
							intent.putExtra("START_PATH",
									FileHelper.getSDpath()
											+ getRootFolder(Preferences.this));
							intent.putExtra("FOLDER_ONLY", true);
							intent.putExtra("CAN_SELECT_DIR", true);

							startActivityForResult(intent, CHOOSE_FOLDER);
							return true;
						}
					});
		}

		mDropBoxEnabled = findPreference(DROPBOX_ENABLED);
		mDropBoxEnabled.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only switching Dropbox on triggers a rescan, and switching it off does nothing
				// extra. Returning true lets the new value be saved.
				if((Boolean) newValue) {
					mDropbox.rescanRootFolder();
				}
				return true;
			}
		});
		
		mDropBoxLink = findPreference(DROPBOX_LINK);
		// When an account is linked but its info has not been fetched yet, the summary is left
		// unchanged; the account listener below fills it in later.
		if(mDbxAcctMgr.hasLinkedAccount()) {
			// The account info is null until it has been fetched.
			if(mDbxAcctMgr.getLinkedAccount().getAccountInfo() != null)
				mDropBoxLink
						.setSummary(mDbxAcctMgr.getLinkedAccount().getAccountInfo().userName);
		} else {
			mDropBoxLink.setSummary(R.string.p_dropbox_link_s_no);
		}
		
		mDbxAcctMgr.addListener(mAccountListener = new AccountListener() {
			
			@Override
			public void onLinkedAccountChange(DbxAccountManager man,
					DbxAccount account) {
				// The helper is reloaded on every link change, whether the account was linked or
				// unlinked.
				mDropbox.reload();
				if(man.hasLinkedAccount()) {
					// A fresh per-account listener is added on each link, and it shows the user
					// name once the account info becomes available.
					account.addListener(new Listener() {
						
						@Override
						public void onAccountChange(DbxAccount acc) {
							if(acc != null && acc.getAccountInfo() != null) mDropBoxLink.setSummary(acc.getAccountInfo().userName);
						}
					});
				} else {
					mDropBoxLink.setSummary(R.string.p_dropbox_link_s_no);
				}
			}
		});
		
		if(mDropBoxLink != null) {
			mDropBoxLink.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// When no account is linked, this starts the Dropbox link flow. Otherwise it
					// asks for confirmation to unlink, and the unlink then reaches
					// onLinkedAccountChange, which resets the summary.
					if(!mDbxAcctMgr.hasLinkedAccount()) 
						mDbxAcctMgr.startLink(Preferences.this, REQUEST_LINK_TO_DBX);
					else {
						Builder b = new AlertDialog.Builder(Preferences.this);
						b.setTitle(R.string.dialog_dropbox_text);
						b.setPositiveButton(R.string.dialog_dropbox_unlink, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mDbxAcctMgr.unlink();
							}
						});
						b.setNegativeButton(R.string.dialog_dropbox_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						AlertDialog dialog = b.create();
						dialog.show();
					}
					return true;
				}
			});
		}

		return;
	}

	@Override
	protected void onDestroy() {
		// After destroy, the listener can no longer update this activity's preferences.
		mDbxAcctMgr.removeListener(mAccountListener);
		super.onDestroy();
	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == CHOOSE_FOLDER) {
			if(resultCode == RESULT_OK) {
				String root = data.getStringExtra("RESULT_PATH");
				// A missing or empty path is ignored. Otherwise the path is saved, Dropbox rescans
				// the new root, and the summary shows the path.
				if (root != null && root.length() > 0) {
					setRootFolder(this, root);
					mDropbox.rescanRootFolder();
					if (mFolderPreference != null)
						mFolderPreference.setSummary(root);
				}
			}
		} else if(requestCode == REQUEST_LINK_TO_DBX) {
			// Only a failed or cancelled link resets the summary here; a successful link updates
			// it through the account listener.
			if(resultCode != RESULT_OK) {
				mDropBoxLink.setSummary(R.string.p_dropbox_link_s_no);
			}
		} else {
			 super.onActivityResult(requestCode, resultCode, data);
		}
		return;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar home arrow closes the screen; the item is still passed on to the
		// superclass.
		if(item.getItemId() == android.R.id.home) {
			finish();
		} 
		return super.onOptionsItemSelected(item);
	}


	public static boolean isAdvancedDownload(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(ADVANCED_DOWNLOAD, ADVANCED_DOWNLOAD_DEF); 
	}
	
	/**
	 * For example, a stored "3" gives 3, while a non-numeric string such as "abc" falls back to 2.
	 */
	public static int getDownloadDirectory(Context context) {
		String value = PreferenceManager.getDefaultSharedPreferences(context)
			.getString(DOWNLOAD_DIRECTORY, 
					String.valueOf(DOWNLOAD_DIRECTORY_DEF));
		int retval;
		try {
			retval = Integer.parseInt(value);
		} catch(NumberFormatException e) {
			retval = DOWNLOAD_DIRECTORY_DEF;
		}
		return retval;
	}
	
	
	public static String getRootFolder(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(ROOT_FOLDER, ROOT_FOLDER_DEF);
	}

	/**
	 * commit writes synchronously; the application context is used to reach the shared
	 * preferences.
	 */
	public static void setRootFolder(Context context, String name) {
		PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext())
				.edit().putString(ROOT_FOLDER, name).commit();
		return;
	}

	public static boolean isClearMemory(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(CLEAR_MEMORY, CLEAR_MEMORY_DEF);
	}

	/**
	 * Like setRootFolder, this writes synchronously through the application context.
	 */
	public static void setClearMemory(Context context, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).edit()
				.putBoolean(CLEAR_MEMORY, value).commit();
		return;
	}

	
	/**
	 * Reads the same key whose change listener in onCreate triggers the rescan; it is false until
	 * the user enables it.
	 */
	public static boolean isDropboxEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean(DROPBOX_ENABLED, DROPBOX_ENABLED_DEF);
	}
	
}
