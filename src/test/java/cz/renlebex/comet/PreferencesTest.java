/*
 * Drives the Settings screen and the FolderDialog it starts. It checks the default summaries, that
 * a chosen or newly created folder becomes the next download's root, that the download directory
 * setting picks the folder name, and that the dialog stays below its root.
 */
package cz.renlebex.comet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest extends AppTest {

	String external;

	@Before
	public void setUpStorage() {
		external = Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	@Test
	public void settingsShowTheirPreferencesAndUpClosesThem() {
		Preferences settings = openSettings(launch());
		assertEquals("/Logger", settings.findPreference("pref_root_folder").getSummary());
		assertEquals("Serial number", settings.findPreference("pref_download_directory").getSummary());
		assertEquals("Not linked", settings.findPreference("pref_dropbox_link").getSummary());
		// Opening Settings creates the default root folder on external storage.
		assertTrue(new File(external, "Logger").isDirectory());

		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void chosenFolderBecomesTheRootOfTheNextDownload() {
		activity = launch();
		Preferences settings = openSettings(activity);
		tap(settings, "pref_root_folder");
		// The folder chooser is started for a result; it is built here from that intent because it
		// isn't started for real.
		IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
		FolderDialog dialog = Robolectric.buildActivity(FolderDialog.class, chooser.intent).setup().get();
		// The dialog opens at the current root setting under external storage.
		assertEquals(external + "/Logger", text(dialog, R.id.path));

		click(dialog, R.id.fdButtonNew);
		((EditText) dialog.findViewById(R.id.fdEditTextFile)).setText("site1");
		click(dialog, R.id.fdButtonCreate);
		assertEquals(external + "/Logger/site1", text(dialog, R.id.path));
		click(dialog, R.id.fdButtonSelect);
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		Intent result = shadowOf(dialog).getResultIntent();
		// The path comes back relative to external storage, the form the root setting keeps.
		assertEquals("/Logger/site1", result.getStringExtra("RESULT_PATH"));

		// Delivering the result by hand updates the root setting that the next download uses.
		shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, result);
		assertEquals("/Logger/site1", settings.findPreference("pref_root_folder").getSummary());
		click(activity, R.id.download);
		assertTrue(new File(loggerFolder("/Logger/site1", "12345678"), SAVED).exists());
	}

	@Test
	public void loggerNameDirectorySendsTheDownloadToTheTitlesFolder() {
		activity = launch();
		((ListPreference) openSettings(activity).findPreference("pref_download_directory")).setValue("1");
		click(activity, R.id.download);
		assertTrue(new File(loggerFolder("/Logger", "Cellar"), SAVED).exists());
	}

	@Test
	public void folderDialogStaysBelowItsRootAndRefusesAnEmptyName() {
		// The root is external storage and the start folder doesn't exist, so the dialog reports a
		// read failure and falls back to the root.
		Intent intent = new Intent().putExtra("ROOT_PATH", external).putExtra("START_PATH", external + "/missing")
				.putExtra("FOLDER_ONLY", true).putExtra("CAN_SELECT_DIR", true);
		assertTrue(new File(external, "Logger/a").mkdirs());
		FolderDialog dialog = Robolectric.buildActivity(FolderDialog.class, intent).setup().get();
		assertEquals("Cannot read the folder", ShadowToast.getTextOfLatestToast());
		assertEquals(external, text(dialog, R.id.path));

		ListView list = dialog.getListView();
		// With FOLDER_ONLY, only the Logger folder is listed at the root, with no "/" or "../"
		// rows there.
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		assertEquals(external + "/Logger", text(dialog, R.id.path));
		// Below the root, row 0 is "/" and row 1 is "../", which leads back to external storage.
		assertEquals("../", rowText(list, 1));
		shadowOf(list).performItemClick(1);
		assertEquals(external, text(dialog, R.id.path));

		click(dialog, R.id.fdButtonNew);
		// The name field is empty, so create is refused with a message and the dialog stays open.
		click(dialog, R.id.fdButtonCreate);
		assertEquals("Enter a folder name", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());
	}

	static String rowText(ListView list, int position) {
		// Builds the row's view from the adapter to read its label.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.fdrowtext)).getText().toString();
	}
}
