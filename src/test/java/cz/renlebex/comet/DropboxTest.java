/*
 * Each test links and enables Dropbox through the Settings screen, then checks uploads by reading
 * files back from the dropbox folder in the app's files directory, where each file lands under its
 * path relative to the root folder.
 */
package cz.renlebex.comet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest extends AppTest {

	static File dropbox(String path) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "dropbox" + path);
	}

	static Preferences linkAndSwitchOn(MainActivity main) {
		Preferences settings = openSettings(main);
		// Linking comes first, because rescanRootFolder uploads only while a file system for a
		// linked account is held.
		tap(settings, "pref_dropbox_link");
		tap(settings, "pref_dropbox_enabled");
		return settings;
	}

	@Test
	public void linkShowsTheUserNameAndUnlinkAsksFirst() {
		// A Settings screen built and closed before the link keeps its "Not linked" summary,
		// checked below, while the open one shows the account name.
		ActivityController<Preferences> closed = Robolectric.buildActivity(Preferences.class).setup();
		Preference closedLink = closed.get().findPreference("pref_dropbox_link");
		closed.pause().stop().destroy();
		Preferences settings = openSettings(launch());
		tap(settings, "pref_dropbox_link");
		assertEquals(System.getProperty("user.name"), settings.findPreference("pref_dropbox_link").getSummary());
		assertEquals("Not linked", closedLink.getSummary());

		// A second tap on a linked account asks first; the summary changes only after the positive
		// button.
		tap(settings, "pref_dropbox_link");
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(System.getProperty("user.name"), settings.findPreference("pref_dropbox_link").getSummary());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Not linked", settings.findPreference("pref_dropbox_link").getSummary());
	}

	@Test
	public void switchingDropboxOnUploadsTheRootFolder() throws Exception {
		File old = new File(loggerFolder("/Logger", "12345678"), "old.mss");
		assertTrue(old.getParentFile().mkdirs());
		Files.write(old.toPath(), new byte[] { 1, 2, 3 });

		Preferences settings = openSettings(launch());
		tap(settings, "pref_dropbox_link");
		// Linking alone uploads nothing; the copy appears only once Dropbox is switched on, under
		// the serial number folder.
		assertFalse(dropbox("/12345678/old.mss").exists());
		tap(settings, "pref_dropbox_enabled");
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(dropbox("/12345678/old.mss").toPath()));
	}

	@Test
	public void downloadPutsACopyInTheDropbox() throws Exception {
		activity = launch();
		linkAndSwitchOn(activity);
		controller.pause().resume();
		click(activity, R.id.download);
		File saved = new File(loggerFolder("/Logger", "12345678"), SAVED);
		// The Dropbox copy must match the locally saved file byte for byte.
		assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(dropbox("/12345678/" + SAVED).toPath()));
	}

	@Test
	public void downloadWithNoAccountLinkedSavesAndSaysTheUploadFailed() {
		// Dropbox is switched on in the stored preferences without linking, so the download saves
		// locally and the upload reports failure.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("pref_dropbox_enabled", true).commit();
		activity = launch();
		click(activity, R.id.download);
		assertTrue(new File(loggerFolder("/Logger", "12345678"), SAVED).exists());
		assertEquals("Upload to Dropbox failed", ShadowToast.getTextOfLatestToast());
	}
}
