/*
 * Reads its options from the starting intent once, in onCreate; after that getDir does all
 * navigation, listing a folder, storing it as mCurrentPath and filling mPaths in row order so that
 * a row click maps straight to a path. showCreate swaps the create and select panels, which share
 * one spot. The result stays cancelled unless the select button replaces it with mCurrentPath
 * minus the mRoot prefix.
 */
package cz.renlebex.comet;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Browses folders from START_PATH, never above ROOT_PATH, creates new folders and selects one.
 * The selected folder comes back as RESULT_PATH, relative to ROOT_PATH (such as "/Logger/site1").
 */
public class FolderDialog extends ListActivity {

	public static final String ROOT_PATH = "ROOT_PATH";
	public static final String START_PATH = "START_PATH";
	public static final String FOLDER_ONLY = "FOLDER_ONLY";
	public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
	public static final String SELECTION_MODE = "SELECTION_MODE";
	public static final String RESULT_PATH = "RESULT_PATH";

	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";

	private String mRoot;
	private String mCurrentPath;
	private boolean mFolderOnly;
	private final List<String> mPaths = new ArrayList<String>();

	private TextView mPath;
	private EditText mFolderName;
	private LinearLayout mLayoutSelect, mLayoutCreate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that leaving any way other than the select button reports RESULT_CANCELED.
		setResult(RESULT_CANCELED, getIntent());
		setContentView(R.layout.file_dialog_main);

		mPath = (TextView) findViewById(R.id.path);
		mFolderName = (EditText) findViewById(R.id.fdEditTextFile);
		mLayoutSelect = (LinearLayout) findViewById(R.id.fdLinearLayoutSelect);
		mLayoutCreate = (LinearLayout) findViewById(R.id.fdLinearLayoutCreate);

		String root = getIntent().getStringExtra(ROOT_PATH);
		mRoot = new File(root != null ? root : "/").getAbsolutePath();
		mFolderOnly = getIntent().getBooleanExtra(FOLDER_ONLY, false);

		Button select = (Button) findViewById(R.id.fdButtonSelect);
		select.setEnabled(getIntent().getBooleanExtra(CAN_SELECT_DIR, false));
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With mRoot "/sd" and mCurrentPath "/sd/Logger/site1" the result is
				// "/Logger/site1"; selecting the root itself gives an empty string.
				getIntent().putExtra(RESULT_PATH, mCurrentPath.substring(mRoot.length()));
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});

		Button create = (Button) findViewById(R.id.fdButtonNew);
		if (getIntent().getIntExtra(SELECTION_MODE, SelectionMode.MODE_CREATE) != SelectionMode.MODE_CREATE)
			create.setVisibility(View.GONE);
		create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCreate(true);
				mFolderName.setText("");
				mFolderName.requestFocus();
			}
		});

		findViewById(R.id.fdButtonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCreate(false);
			}
		});

		findViewById(R.id.fdButtonCreate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding spaces are trimmed, so a blank name is refused and the create panel
				// stays open.
				String name = mFolderName.getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(FolderDialog.this, R.string.folder_dialog_no_data, Toast.LENGTH_SHORT).show();
					return;
				}
				File folder = new File(mCurrentPath, name);
				// mkdir makes one level and fails when the folder exists or can't be made; on
				// success the list moves into the new folder.
				if (folder.mkdir()) {
					showCreate(false);
					getDir(folder.getAbsolutePath());
				} else
					Toast.makeText(FolderDialog.this, R.string.folder_dialog_err, Toast.LENGTH_SHORT).show();
			}
		});

		String start = getIntent().getStringExtra(START_PATH);
		// Falls back to the root when the start path is missing, outside the root or unreadable;
		// getDir on the start path runs only after the root check passes, and it has shown its own
		// message if it fails.
		if (start == null || !isBelowRoot(new File(start).getAbsolutePath()) || !getDir(new File(start).getAbsolutePath()))
			getDir(mRoot);
	}

	private void showCreate(boolean create) {
		mLayoutCreate.setVisibility(create ? View.VISIBLE : View.GONE);
		mLayoutSelect.setVisibility(create ? View.GONE : View.VISIBLE);
	}

	private boolean isBelowRoot(String path) {
		// The added separator keeps "/sdcard2" from passing for root "/sdcard"; a root of "/"
		// already ends with one and is used as is.
		return path.equals(mRoot) || path.startsWith(mRoot.endsWith(File.separator) ? mRoot : mRoot + File.separator);
	}

	/** Lists the folder; returns false, with a message, when it can't be read. */
	private boolean getDir(String dirPath) {
		File[] files = new File(dirPath).listFiles();
		// Returning before any field changes keeps the previous listing and mCurrentPath when a
		// folder can't be read.
		if (files == null) {
			Toast.makeText(this, R.string.folder_dialog_cant_read_folder, Toast.LENGTH_SHORT).show();
			return false;
		}
		mCurrentPath = dirPath;
		mPath.setText(dirPath);

		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		mPaths.clear();
		// The "/" and "../" rows appear only below the root, so the list never leads above it.
		if (!dirPath.equals(mRoot)) {
			addItem(items, "/", R.drawable.ic_root, mRoot);
			addItem(items, "../", R.drawable.ic_folder, new File(dirPath).getParent());
		}
		// Sorted by path name; folders come first, then files unless FOLDER_ONLY was set.
		Arrays.sort(files);
		for (File file : files)
			if (file.isDirectory())
				addItem(items, file.getName(), R.drawable.ic_folder, file.getAbsolutePath());
		if (!mFolderOnly)
			for (File file : files)
				if (!file.isDirectory())
					addItem(items, file.getName(), R.drawable.ic_file, file.getAbsolutePath());

		setListAdapter(new SimpleAdapter(this, items, R.layout.file_dialog_row,
				new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] { R.id.fdrowtext, R.id.fdrowimage }));
		return true;
	}

	private void addItem(List<Map<String, Object>> items, String name, int image, String path) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, name);
		item.put(ITEM_IMAGE, image);
		items.add(item);
		mPaths.add(path);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// File rows do nothing; folder rows, including "/" and "../", are opened.
		File file = new File(mPaths.get(position));
		if (file.isDirectory())
			getDir(file.getAbsolutePath());
	}
}
