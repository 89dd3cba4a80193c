/*
 * Drives one logging device over FTDI USB through a single screen: reading its memory to a file,
 * optionally erasing it, and resetting it. The Download button starts DownloadTask, which
 * initiates the device and downloads it. On success, writeHeaderAndSave writes the header and
 * saves the file, then either chains ClearTask and ResetTask or finishes the device session. Every
 * step reports its outcome through setState, which switches icon, texts, log and button enabling,
 * and failures go through processErrorType, which reads the error bits in Results. State is shared
 * by the UI thread and the task callbacks through DevCount and the downloading and reseting flags.
 */
package cz.renlebex.comet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ftdi.j2xx.D2xxManager;

import cz.renlebex.comet.data.DropBoxHelper;
import cz.renlebex.comet.data.FileHelper;
import cz.renlebex.comet.device.Device;
import cz.renlebex.comet.device.MssFile;
import cz.renlebex.comet.device.Results;
import cz.renlebex.comet.utils.FilenameInputFilter;
import cz.renlebex.comet.utils.LogHelper;

import java.io.File;
import java.util.HashMap;

public class MainActivity extends Activity {

	/**
	 * Tag for android.util.Log output; in this class it is used only when the D2xx manager cannot
	 * be obtained.
	 */
	public static final String LOG = "CometMain";
	
	// Interface animations
	private static final int ANIM_DURATION = 100;

	// Device states
	private static final int NO_DEVICE = 1;
	/**
	 * Device states are only selectors for setState; their numeric values carry no meaning beyond
	 * being distinct.
	 */
	private static final int DEVICE_CONNECTED = 2;
	private static final int DOWNLOADING = 3;
	private static final int CLEARING = 4;
	private static final int FINISHED = 5;
	private static final int RESETING = 6;
	private static final int ERROR_OCCURED = 7;
	
	// Task return statuses
	private static final int DOWNLOAD_SUCCES = 100;
	/**
	 * Task statuses are returned from doInBackground and compared in onPostExecute; INIT_FAILED is
	 * shared by all three tasks, and processErrorType picks log lines by these values.
	 */
	private static final int DOWNLOAD_FAILED = 104;
	private static final int HEADER_WRITE_FAILED = 204;
	private static final int SAVE_FILE_FAILED = 205;
	private static final int INIT_FAILED = 404;
	private static final int FINISH_FAILED = 405;
	private static final int CLEAR_SUCCESS = 300;
	private static final int CLEAR_FAILED = 304;
	private static final int RESET_SUCCESS = 500;
	private static final int RESET_FAILED = 504;
	
	// Instance variables
	private ActionBar mActionBar;
	private Button mDownload;
	private TextView mDescription, mTitle, mSubtitle, mLog, mFilename;
	private Button mReset;
	private ImageView mIcon;
	private ProgressBar mProgress;
	private CheckBox mClear;
	private ResetTask mResetTask;
	private DownloadTask mDownloadTask;
	private ClearTask mClearTask;

	/**
	 * Obtained once in onCreate and handed to Device.initiate by every task; if it cannot be
	 * obtained, the activity finishes.
	 */
	private D2xxManager mManager;

	// Dialogs
	private Dialog mAdvancedDialog;
	private Dialog mAboutDialog;

	// USB (FTDI) variables
	private int DevCount;
	
	// Connection state
	private boolean downloading, reseting;
	
	// Dropbox upload helper
	private DropBoxHelper mDropbox;
	
	// Program version written to the file header
	public String prog_version = "And_";

	// Controls whether the about menu item is shown
	private boolean showAbout = true;
	
	// Create programs error strings
	private static HashMap<Integer, Integer> mErrorStrings = new HashMap<Integer, Integer>();
	static {
		// processError reads the message id from this map, so only a flag entered here can be
		// reported as text.
		mErrorStrings.put(Results.FLAG_FAIL_DEV_INIT, R.string.flag_fail_dev_init);
		mErrorStrings.put(Results.FLAG_FAIL_DEV_FINISH, R.string.flag_fail_dev_finish);
		mErrorStrings.put(Results.FLAG_FAIL_MSS_INIT, R.string.flag_fail_mss_init);
		mErrorStrings.put(Results.FLAG_FAIL_MSS_FINISH, R.string.flag_fail_mss_finish);
		mErrorStrings.put(Results.FLAG_FAIL_MSS_WRITE_HEAD, R.string.flag_fail_mss_write_head);
		mErrorStrings.put(Results.FLAG_FAIL_DEV_DLOAD_GET_SW, R.string.flag_fail_dev_dload_get_sw);
		mErrorStrings.put(Results.FLAG_FAIL_DEV_DLOAD_GET_RTC, R.string.flag_fail_dev_dload_get_rtc);
		mErrorStrings.put(Results.FLAG_FAIL_DEV_DLOAD_GET_FW, R.string.flag_fail_dev_dload_get_fw);
		mErrorStrings.put(Results.FLAG_FAIL_DEV_DLOAD_GET_DATA, R.string.flag_fail_dev_dload_get_data);
		mErrorStrings.put(Results.FLAG_FAIL_DEV_DLOAD_DATE, R.string.flag_fail_dev_dload_date);
		mErrorStrings.put(Results.FLAG_FAIL_DEV_DLOAD_UNKNOWN, R.string.flag_fail_dev_dload_unknown);
		mErrorStrings.put(Results.FLAG_FAIL_DEV_ERASE_ERASE, R.string.flag_fail_dev_erase_erase);
		mErrorStrings.put(Results.FLAG_FAIL_DEV_ERASE_RESET, R.string.flag_fail_dev_erase_reset);
		mErrorStrings.put(Results.FLAG_FAIL_DEV_ERASE_UNKNOWN, R.string.flag_fail_dev_erase_unknown);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_main);

		try {
			// The version code is appended to the "And_" prefix, giving for example "And_12", or
			// "And_unknown" if the package lookup fails; writeHeaderAndSave writes this into the
			// file header.
			prog_version += getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			prog_version += "unknown";
		}
		
		// Get reference to all the necessary elements
		mActionBar = getActionBar();

		mActionBar.setLogo(R.drawable.logo);
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setTitle(R.string.main_title);
		mActionBar.setSubtitle(R.string.main_subtitle);

		// Only detach events come through this receiver; attach events arrive through onNewIntent.
		// The receiver is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.setPriority(500);
		registerReceiver(mUsbReceiver, filter);

		try {
			// Without a manager no task could initiate the device, so the activity closes and
			// returns before any view field is assigned.
			mManager = D2xxManager.getInstance(this);
		} catch (D2xxManager.D2xxException e) {
			if (BuildConfig.DEBUG)
				Log.e(LOG, "Unable to intialize D2xxManager");
			e.printStackTrace();
			finish();
			return;
		}

		mIcon = (ImageView) findViewById(R.id.icon);
		mTitle = (TextView) findViewById(R.id.title);
		mSubtitle = (TextView) findViewById(R.id.subtitle);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mDownload = (Button) findViewById(R.id.download);
		mReset = (Button) findViewById(R.id.reset);
		mClear = (CheckBox) findViewById(R.id.clear);
		
		// Update CheckBox state and set listener for it change
		mClear.setChecked(Preferences.isClearMemory(this));
		// The choice is persisted on every toggle, while writeHeaderAndSave reads the live
		// checkbox to decide whether to erase.
		mClear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Preferences.setClearMemory(MainActivity.this, isChecked);
			}
		});
		
		mLog = (TextView) findViewById(R.id.log);
		// A scrolling movement method is needed so addToLog can scroll the view to its last lines.
		mLog.setMovementMethod(new ScrollingMovementMethod());

		// LogHelper messages reach textHandler, which appends msg.obj to the on-screen log on the
		// thread that created the handler.
		LogHelper.setHadler(textHandler);
		
		// getDeviceCount stores -1 when no device is found, so DevCount > -1 means at least one
		// device is present.
		getDeviceCount();
		if (DevCount > -1)
			setState(DEVICE_CONNECTED);
		else
			setState(NO_DEVICE);

		// Set necessary listeners
		mDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any earlier task is cancelled first; an AsyncTask instance can run only once, so
				// a new one is created on every click.
				if (mDownloadTask != null)
					mDownloadTask.cancel(true);
				mDownloadTask = new DownloadTask();
				mDownloadTask.execute();
			}
		});
		mReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mResetTask != null)
					mResetTask.cancel(true);
				// A manual reset passes withError false, so a successful reset ends in the
				// FINISHED state.
				mResetTask = new ResetTask(false);
				mResetTask.execute();
			}
		});

		// Create dialogs
		mAdvancedDialog = createAdvancedDialog();
		// createAdvancedDialog also assigns mDescription and mFilename, which
		// DownloadTask.onPostExecute fills, so it must run before any download completes.
		mAboutDialog = createAboutDialog();
	}
	
	@Override
	protected void onResume() {
		// A new Dropbox helper is created on every resume; writeHeaderAndSave uses the current
		// one.
		mDropbox = new DropBoxHelper(getApplicationContext());
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(mUsbReceiver);
		super.onDestroy();
	}

	private Dialog createAdvancedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ViewGroup contentView = (ViewGroup) getLayoutInflater().inflate(R.layout.advanced_dialog, null);

		mDescription = (EditText) contentView.findViewById(R.id.description);
		mFilename = (EditText) contentView.findViewById(R.id.filename);
		mFilename.setFilters(new InputFilter[] { new FilenameInputFilter() });

		// The dialog is not cancelable and has only a save button, so once shown, the
		// save-and-finish sequence always continues.
		builder.setView(contentView).setTitle(R.string.advanced_title).setCancelable(false)
				.setPositiveButton(R.string.dialog_save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String desc = mDescription.getText().toString().trim();
						String file = mFilename.getText().toString().trim();

						// A typed name is passed through getNonConflictFilename so an existing
						// saved file is not reused.
						if (file.length() == 0) // Get current date as filename
							file = MssFile.fileName();
						else
							// Make sure no files with this name exist
							file = FileHelper.getNonConflictFilename(MainActivity.this, file);

						if (desc.length() == 0) // Empty description
							desc = MssFile.deviceTitle();

						writeHeaderAndSave(desc, file);
					}
				});

		return builder.create();
	}

	private Dialog createAboutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		// Stays empty if the package lookup fails, so the about dialog then shows a blank version.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.about_dialog, null);
		((TextView) contentView.findViewById(R.id.version)).setText(versionName);

		// A null listener on the neutral button just dismisses the dialog.
		builder.setView(contentView).setNeutralButton(R.string.dialog_ok, null);

		return builder.create();
	}

	/**
	 * Zero devices and an IndexOutOfBoundsException both become -1, so callers compare against -1.
	 * For example, two devices give 2 and none give -1. The method is synchronized because the UI
	 * thread and the USB receiver both refresh the shared count.
	 */
	public synchronized int getDeviceCount() {
		try {
			int tempDevCount = mManager.createDeviceInfoList(this);
			if (tempDevCount > 0)
				DevCount = tempDevCount;
			else
				DevCount = -1;
		} catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
			DevCount = -1;
		}

		return DevCount;
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the activity, and messages are handled there.
	 */
	private final Handler textHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			addToLog(msg.obj.toString());
		}
	};
	
	// Add text to TextView
	private void addToLog(final String text) {
		// The whole log is re-rendered on each call; newlines become <br> so Html.fromHtml keeps
		// the line breaks, and callers may embed markup such as <b>.
		mLog.setText(Html.fromHtml((mLog.getText() + "\n" + text).replace("\n", "<br>")));

		// Posted so the line count reflects the new layout. Scrolling keeps the last 7 lines in
		// view: for example, 10 lines of height 20 scroll to y = 60.
		mLog.post(new Runnable() {
			public void run() {
				int lineCount = mLog.getLineCount();
				if (lineCount > 7) {
					mLog.scrollTo(0, (lineCount - 7) * mLog.getLineHeight());
				}
				Log.v("LINE_NUMBERS", lineCount + "");
			}
		});
	}

	// Write header to file represented by temporary mss file stored in memory
	// and save that file to external storage
	private void writeHeaderAndSave(String description, String filename) {
		// The order is: write header, save file, upload, log, then either erase or finish. Each
		// failure path still calls Device.finish so the device session is closed.
		if (Device.writeHead(description != null ? description : "", prog_version)) {
			File logfile = FileHelper.saveFile(this, filename);
			if (logfile != null) {
				// A failed Dropbox upload only shows a toast; the local file is kept and the flow
				// continues.
				if (Preferences.isDropboxEnabled(this)) { // Upload to dropbox
															// if enabled
					if (!mDropbox.uploadFile(logfile))
						Toast.makeText(this, R.string.toast_dropbox_upload_failed, Toast.LENGTH_LONG).show();
				}

				// Inform user that file was saved to external storage
				addToLog(getString(R.string.term_saved_to_file) + " " + filename);

				// Device.finish is not called on this branch; ClearTask calls it itself before
				// chaining to ResetTask.
				if (mClear.isChecked()) { // Delete device memory if enabled
					if (mClearTask != null)
						mClearTask.cancel(true);
					mClearTask = new ClearTask();
					mClearTask.execute();
				} else { // Finish job otherwise
					if (!Device.finish())
						processErrorType(FINISH_FAILED);
					else
						setState(FINISHED);
				}
			} else { // Inform that file save failed
				// Save failure and header failure each report their error and then try to finish,
				// reporting FINISH_FAILED as a second error if that also fails.
				processErrorType(SAVE_FILE_FAILED);
				if (!Device.finish())
					processErrorType(FINISH_FAILED);
			}
		} else { // Inform that header writing failed
			processErrorType(HEADER_WRITE_FAILED);
			if (!Device.finish())
				processErrorType(FINISH_FAILED);
		}
	}
	
	// Process task status
	private void processErrorType(int type) {
		// The codes are read once; processError logs a flag only if it is set in both the minor
		// and the major code.
		boolean occured = false;
		int codeMinor = Results.getCodeMinor();
		int codeMajor = Results.getCodeMajor();

		// Both init flags are checked independently, with no unknown-error fallback; this block is
		// separate from the else-if chain below.
		if (type == INIT_FAILED) {
			processError(codeMinor, codeMajor, Results.FLAG_FAIL_DEV_INIT);
			processError(codeMinor, codeMajor, Results.FLAG_FAIL_MSS_INIT);
		}
		// occured collects whether any specific download flag was logged; if none matched, the
		// generic unknown download error is logged instead.
		if (type == DOWNLOAD_FAILED) {
			addToLog(getString(R.string.flag_fail_dev_dload));
			// Inform user about error in deeper detail
			occured |= processError(codeMinor, codeMajor, Results.FLAG_FAIL_DEV_DLOAD_GET_SW);
			occured |= processError(codeMinor, codeMajor, Results.FLAG_FAIL_DEV_DLOAD_GET_RTC);
			occured |= processError(codeMinor, codeMajor, Results.FLAG_FAIL_DEV_DLOAD_GET_FW);
			occured |= processError(codeMinor, codeMajor, Results.FLAG_FAIL_DEV_DLOAD_GET_DATA);
			occured |= processError(codeMinor, codeMajor, Results.FLAG_FAIL_DEV_DLOAD_DATE);
			if(!occured) processError(codeMinor, codeMajor, Results.FLAG_FAIL_DEV_DLOAD_UNKNOWN);
		} else if (type == HEADER_WRITE_FAILED) {
			processError(codeMinor, codeMajor, Results.FLAG_FAIL_MSS_WRITE_HEAD);
		} else if (type == SAVE_FILE_FAILED) {
			addToLog(getString(R.string.flag_fail_mss_save));
		} else if (type == CLEAR_FAILED) {
			occured |= processError(codeMinor, codeMajor, Results.FLAG_FAIL_DEV_ERASE_ERASE);
			if(!occured) processError(codeMinor, codeMajor, Results.FLAG_FAIL_DEV_ERASE_UNKNOWN);
		} else if (type == RESET_FAILED) {
			occured |= processError(codeMinor, codeMajor, Results.FLAG_FAIL_DEV_ERASE_RESET);
			if(!occured) processError(codeMinor, codeMajor, Results.FLAG_FAIL_DEV_ERASE_UNKNOWN);
			// The reset button stays visible so the user can retry; setState(ERROR_OCCURED) then
			// keeps Download disabled while it is visible.
			addToLog("\n" + getString(R.string.flag_fail_dev_erase_reset_attention));
			mReset.setVisibility(View.VISIBLE);
		} else if (type == FINISH_FAILED) {
			processError(codeMinor, codeMajor, Results.FLAG_FAIL_DEV_FINISH);
			processError(codeMinor, codeMajor, Results.FLAG_FAIL_MSS_FINISH);
		}
		
		// A failed erase does not switch state here, because ClearTask still chains a ResetTask,
		// which sets ERROR_OCCURED after a successful reset.
		if(type != CLEAR_FAILED) setState(ERROR_OCCURED);
	}
	
	// Log the error for the flag if it is set in both codes; returns whether it was logged
	private boolean processError(int codeMinor, int codeMajor, int flag) {
		// Example: flag 0x04 with minor 0x06 and major 0x05 is logged as the message plus "
		// [0x00000004]"; with major 0x01 nothing is logged and false is returned.
		if((codeMinor & flag) != 0 && (codeMajor & flag) != 0) {
			addToLog(getString(mErrorStrings.get(flag)) + " [" + String.format("0x%08X", flag) + "]");
			return true;
		} else return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Remove about item when it is disabled
		if (!showAbout)
			menu.removeItem(R.id.action_about);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Preferences is where clear-memory, Dropbox and advanced-download settings are read from
		// in this class.
		if (id == R.id.action_about)
			mAboutDialog.show();
		else if (id == R.id.action_settings)
			startActivity(new Intent(this, Preferences.class));

		return super.onOptionsItemSelected(item);
	}

	// Set application state
	private void setState(int state) {
		// downloading is also true during CLEARING and RESETING, so a detach mid-operation keeps
		// the log and skips Device.finish here.
		if (state == NO_DEVICE) { // Device not connected
			mIcon.setImageResource(R.drawable.ic_connected);
			mIcon.animate().alpha(0.3f).setDuration(ANIM_DURATION);

			mTitle.setText(R.string.not_connected_title);
			mSubtitle.setText(R.string.not_connected_subtitle);
			mProgress.setVisibility(View.GONE);
			mSubtitle.setVisibility(View.VISIBLE);
			mReset.setVisibility(View.GONE);

			if (!this.downloading) {
				mLog.setText("");
				mLog.animate().alpha(0.05f).setDuration(ANIM_DURATION);

				Device.finish();
			}

			setEnabled(false);
		} else if (state == DEVICE_CONNECTED) { // Device connected
			// While a reset is pending, the connected layout keeps Download disabled and shows the
			// reset button instead of the ready text.
			this.downloading = false;
			mIcon.setImageResource(R.drawable.ic_connected);

			mIcon.animate().alpha(1.0f).setDuration(ANIM_DURATION);
			mLog.animate().alpha(1.0f).setDuration(ANIM_DURATION);

			mTitle.setText(R.string.connected_title);
			mSubtitle.setText(R.string.connected_subtitle);
			mProgress.setVisibility(View.GONE);
			mSubtitle.setVisibility(View.VISIBLE);

			if(this.reseting) {
				mReset.setVisibility(View.VISIBLE);
				setEnabled(false);
			} else {
				mLog.setText(R.string.term_ready_to_read);
				mLog.scrollTo(0, 0);
				setEnabled(true);
			}
		} else if (state == DOWNLOADING) { // Download is in progress
			// Set for every running operation; the NO_DEVICE branch reads it to avoid wiping the
			// log during work.
			this.downloading = true;
			mIcon.setImageResource(R.drawable.ic_download);
			mTitle.setText(R.string.downloading_title);
			mProgress.setVisibility(View.VISIBLE);
			mProgress.setEnabled(true);
			mSubtitle.setVisibility(View.GONE);
			mLog.setText(R.string.term_downloading);
			mLog.scrollTo(0, 0);

			setEnabled(false);
		} else if (state == CLEARING) { // Clearing device memory
			this.downloading = true;
			mIcon.setImageResource(R.drawable.ic_clear);
			mTitle.setText(R.string.clearing_title);
			mProgress.setVisibility(View.VISIBLE);
			mProgress.setEnabled(false);
			mSubtitle.setVisibility(View.GONE);
			addToLog("\n" + getString(R.string.term_clearing));

			setEnabled(false);
		} else if (state == RESETING) { // Resetting device
			this.downloading = true;
			mIcon.setImageResource(R.drawable.ic_restart);
			mTitle.setText(R.string.restart_title);
			mProgress.setVisibility(View.VISIBLE);
			mReset.setEnabled(false);
			mProgress.setEnabled(true);
			mSubtitle.setVisibility(View.GONE);
			addToLog(getString(R.string.term_restarting));

			setEnabled(false);
		} else if (state == FINISHED) { // Finished job
			this.downloading = false;
			mIcon.setImageResource(R.drawable.ic_connected);
			mTitle.setText(R.string.connected_title);
			mSubtitle.setText(R.string.connected_subtitle);
			mProgress.setVisibility(View.GONE);
			mSubtitle.setVisibility(View.VISIBLE);
			// Appends a bold finished line with a green check mark, then the disconnect hint,
			// using HTML rendered by addToLog.
			addToLog("\n<b>" + getString(R.string.term_finished) + " <font "
					+ "color='#669900'><big><big>\u2713</big></big></font></b> "
					+ "\n" + getString(R.string.term_finished_disconnect) + "\n");

			setEnabled(true);
		} else if (state == ERROR_OCCURED) { // Error occured during work
			this.downloading = false;
			mLog.animate().alpha(1.0f).setDuration(ANIM_DURATION);

			mProgress.setVisibility(View.GONE);
			mSubtitle.setVisibility(View.VISIBLE);

			// The device count is re-queried to pick the connected or disconnected look; with the
			// reset button visible, Download stays disabled.
			getDeviceCount();
			if (DevCount > -1) {
				mIcon.setImageResource(R.drawable.ic_connected);
				mIcon.animate().alpha(1.0f).setDuration(ANIM_DURATION);
				mTitle.setText(R.string.connected_title);
				mSubtitle.setText(R.string.connected_subtitle);
				if(mReset.getVisibility() == View.VISIBLE) setEnabled(false);
				else setEnabled(true);
			} else {
				mIcon.animate().alpha(0.3f).setDuration(ANIM_DURATION);

				mTitle.setText(R.string.not_connected_title);
				mSubtitle.setText(R.string.not_connected_subtitle);
				mReset.setVisibility(View.GONE);
				setEnabled(false);
			}

			// Every error state ends the device session, even when the caller also calls
			// Device.finish afterwards.
			Device.finish();
		}
	}

	private void setEnabled(boolean enabled) {
		mDownload.setEnabled(enabled);
		mClear.setEnabled(enabled);

		// Disabled controls fade to 0.1 alpha, and enabled ones return to full opacity.
		float f = enabled ? 1.0f : 0.1f;
		mDownload.animate().alpha(f).setDuration(ANIM_DURATION);
		mClear.animate().alpha(f).setDuration(ANIM_DURATION);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String action = intent.getAction();

		// Only the connected state is set here; a zero count leaves the screen unchanged.
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			getDeviceCount();
			if (DevCount > -1)
				setState(DEVICE_CONNECTED);
		}
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Counting again after detach handles the case where another adapter is still
			// attached.
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				getDeviceCount();
				if (DevCount == -1)
					setState(NO_DEVICE);
				else
					setState(DEVICE_CONNECTED);
			}
		}
	};

	private class DownloadTask extends AsyncTask<Void, Void, Integer> {
		boolean initiated = false;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, which only reads the stored result; the
			// DOWNLOADING state is shown only if initiation succeeded.
			initiated = Device.initiate(MainActivity.this, mManager);
			if (initiated) setState(DOWNLOADING);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// Maps to INIT_FAILED when not initiated, otherwise to DOWNLOAD_SUCCES or
			// DOWNLOAD_FAILED depending on the download result.
			return initiated ? (Device.download() ? DOWNLOAD_SUCCES : DOWNLOAD_FAILED) : INIT_FAILED;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == INIT_FAILED) {
				processErrorType(INIT_FAILED);
			} else if (result == DOWNLOAD_SUCCES) {
				// In advanced mode, saving is deferred to the dialog's save button; otherwise the
				// default title and name are used right away.
				if (Preferences.isAdvancedDownload(MainActivity.this)) {
					// Get device and mss file names
					String desc = MssFile.deviceTitle();
					String filename = MssFile.fileName();

					// Fill in edit text of an advanced dialog and show him
					mDescription.setText(desc != null ? desc : "");
					// The last four characters are cut from the default name, so a 12-character
					// name is shown as its first 8; a null name shows "unknown".
					mFilename.setText(filename != null ? filename.substring(0, filename.length() - 4) : "unknown");
					mAdvancedDialog.show();
				} else {
					// Use device title and current date name to store downloaded
					// file
					writeHeaderAndSave(MssFile.deviceTitle(), MssFile.fileName());
				}
			} else {
				// After reporting the download flags, the session is closed, and a close failure
				// is reported as well.
				processErrorType(DOWNLOAD_FAILED);
				if (!Device.finish())
					processErrorType(FINISH_FAILED);
			}
		}
	}

	private class ClearTask extends AsyncTask<Void, Void, Integer> {
		boolean initiated = false;

		@Override
		protected void onPreExecute() {
			initiated = Device.initiate(MainActivity.this, mManager);
			if (initiated) setState(CLEARING);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			return initiated ? (Device.erase() ? CLEAR_SUCCESS : CLEAR_FAILED) : INIT_FAILED;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Records whether the erase failed, so the following reset ends in an error state
			// instead of FINISHED.
			boolean withError = false;
			if (result == INIT_FAILED) {
				processErrorType(INIT_FAILED);
			} else if (result == CLEAR_SUCCESS) {
				withError = false;
			} else {
				processErrorType(CLEAR_FAILED);
				withError = true;
			}
			// The erase session is closed before ResetTask initiates the device again.
			if (!Device.finish())
				processErrorType(FINISH_FAILED);
			// The reset runs after both a successful and a failed erase, but not when initiation
			// failed.
			if(result != INIT_FAILED) {
				mResetTask = new ResetTask(withError);
				mResetTask.execute();
			}
		}
	}

	private class ResetTask extends AsyncTask<Void, Void, Integer> {
		boolean initiated = false;
		boolean withError = false;

		/**
		 * withError only chooses the final state after a successful reset.
		 */
		public ResetTask(boolean withError) {
			this.withError = withError;
		}

		@Override
		protected void onPreExecute() {
			initiated = Device.initiate(MainActivity.this, mManager);
			if (initiated) setState(RESETING);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			if (initiated) {
				// reseting is set only when a reset is actually attempted and cleared only on
				// success, so after a failure DEVICE_CONNECTED shows the reset-pending layout.
				reseting = true;
				return Device.reset() ? RESET_SUCCESS : RESET_FAILED;
			}
			return INIT_FAILED;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == INIT_FAILED) {
				processErrorType(INIT_FAILED);
			} else if (result == RESET_SUCCESS) {
				reseting = false;
				mReset.setVisibility(View.GONE);
				if(withError) setState(ERROR_OCCURED);
				else setState(FINISHED);
			} else {
				// The reset button is re-enabled, since RESETING disabled it, so the user can
				// retry through its click listener.
				mReset.setVisibility(View.VISIBLE);
				mReset.setEnabled(true);
				processErrorType(RESET_FAILED);
			}
			// The device session is closed after every outcome, including failed initiation.
			if (!Device.finish())
				processErrorType(FINISH_FAILED);
		}
	}
}
