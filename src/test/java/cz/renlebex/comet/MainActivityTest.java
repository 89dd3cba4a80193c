package cz.renlebex.comet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import cz.renlebex.comet.device.Results;
import cz.renlebex.comet.utils.LogHelper;
import standin.DataLogger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

	@Test
	public void launchShowsConnectedScreen() {
		activity = launch();
		assertEquals("Comet", activity.getActionBar().getTitle().toString());
		assertEquals("Logger download", activity.getActionBar().getSubtitle().toString());
		assertEquals("Connected", text(activity, R.id.title));
		assertEquals("Ready to read.", text(activity, R.id.log));
		assertTrue(activity.findViewById(R.id.download).isEnabled());
	}

	@Test
	public void attachAndDetachSwitchTheScreen() {
		DataLogger.attach(null);
		activity = launch();
		assertEquals("Not connected", text(activity, R.id.title));
		assertFalse(activity.findViewById(R.id.download).isEnabled());

		DataLogger.attach(logger);
		controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		assertEquals("Connected", text(activity, R.id.title));
		assertTrue(activity.findViewById(R.id.download).isEnabled());

		DataLogger.attach(null);
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		idle();
		assertEquals("Not connected", text(activity, R.id.title));

		DataLogger.attach(logger);
		controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		controller.pause().stop().destroy();
		DataLogger.attach(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		idle();
		assertEquals("Connected", text(activity, R.id.title));
	}

	@Test
	public void downloadSavesTheMemoryAndHeadInTheSerialNumberFolder() throws Exception {
		activity = launch();
		click(activity, R.id.download);

		File saved = new File(loggerFolder("/Logger", "12345678"), SAVED);
		byte[] body = Arrays.copyOf(logger.memory(), 5 * 256);
		byte[] head = (HEAD + "\u0010\u0000\u00ff\u0004\u0000\u0000").getBytes("ISO-8859-1");
		byte[] expected = Arrays.copyOf(body, body.length + head.length);
		System.arraycopy(head, 0, expected, body.length, head.length);
		assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));

		String log = text(activity, R.id.log);
		assertTrue(log, log.contains("Saved to file " + SAVED));
		assertTrue(log, log.contains("Finished"));
		assertEquals(0, logger.restarts());
		assertEquals(0, Results.getCodeMajor());
	}

	@Test
	public void downloadOfAFullMemoryReadsToItsEnd() throws Exception {
		byte[] full = new byte[128 * 256];
		Arrays.fill(full, (byte) 0x12);
		logger = newLogger(full);
		activity = launch();
		click(activity, R.id.download);

		byte[] saved = Files.readAllBytes(new File(loggerFolder("/Logger", "12121212"), SAVED).toPath());
		assertEquals(full.length + HEAD.length() - "Cellar".length() + 32 + 6, saved.length);
	}

	@Test
	public void advancedDownloadAsksForDescriptionAndName() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("pref_advanced_download", true).commit();
		activity = launch();
		File folder = loggerFolder("/Logger", "12345678");

		String generated = SAVED.replace(".mss", "");
		assertEquals(generated, advancedSave("Cave", "vi/si:t"));
		assertTrue(new String(Files.readAllBytes(new File(folder, "visit.mss").toPath()), "ISO-8859-1")
				.contains("desc=Cave\r"));

		advancedSave("", "visit");
		assertTrue(new String(Files.readAllBytes(new File(folder, "visit_1.mss").toPath()), "ISO-8859-1")
				.contains("desc=Cellar\r"));

		advancedSave("", "");
		assertTrue(new File(folder, SAVED).exists());
	}

	@Test
	public void longDescriptionAfterAFullLargeMemoryKeepsTheTitlesRoom() throws Exception {
		byte[] full = new byte[256 * 256];
		Arrays.fill(full, (byte) 0x12);
		System.arraycopy(Files.readAllBytes(new File("stubs/sample.mem").toPath()), 0, full, 0, 512);
		logger = newLogger(full);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("pref_advanced_download", true).commit();
		activity = launch();
		advancedSave("Cellar under the north wing of the house", "full");
		String saved = new String(Files.readAllBytes(new File(loggerFolder("/Logger", "12345678"), "full.mss").toPath()),
				"ISO-8859-1");
		assertTrue(saved.endsWith("desc=Cellar under the north wing of t" + HEAD.substring(HEAD.indexOf("\rdatetime"))
				+ "\u0010\u0020\u00ff\u00ff\u0000\u0000"));
	}

	/** Downloads, fills in the dialog and saves; returns the name the dialog offered. */
	String advancedSave(String description, String name) {
		click(activity, R.id.download);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		EditText filename = (EditText) dialog.findViewById(R.id.filename);
		String offered = filename.getText().toString();
		assertEquals("Cellar", ((EditText) dialog.findViewById(R.id.description)).getText().toString());
		((EditText) dialog.findViewById(R.id.description)).setText(description);
		filename.setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return offered;
	}

	@Test
	public void clearMemoryErasesAndRestartsTheLogger() {
		activity = launch();
		click(activity, R.id.clear);
		assertTrue(Preferences.isClearMemory(activity));
		click(activity, R.id.download);

		byte[] memory = logger.memory();
		assertEquals(0x12, memory[256]);
		assertEquals(-1, memory[512]);
		assertEquals(1, logger.restarts());
		String log = text(activity, R.id.log);
		assertTrue(log, log.contains("Clearing the logger memory"));
		assertTrue(log, log.contains("Restarting the logger"));
		assertTrue(log, log.contains("Finished"));
	}

	@Test
	public void failedRestartShowsResetWhichRestartsTheLogger() {
		logger.fail(11, 1);
		activity = launch();
		click(activity, R.id.clear);
		click(activity, R.id.download);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.reset).getVisibility());
		assertFalse(activity.findViewById(R.id.download).isEnabled());
		assertTrue(text(activity, R.id.log).contains("Failed to restart the logger. [0x04000000]"));
		assertEquals(0, logger.restarts());

		logger.fail(11, 0);
		click(activity, R.id.reset);
		assertEquals(1, logger.restarts());
		assertEquals(View.GONE, activity.findViewById(R.id.reset).getVisibility());
		assertTrue(text(activity, R.id.log).contains("Finished"));
	}

	/** Downloads with the logger as the test set it up; returns the log. */
	String failedDownload() {
		activity = launch();
		click(activity, R.id.download);
		assertFalse(loggerFolder("/Logger", "12345678").exists());
		return text(activity, R.id.log);
	}

	@Test
	public void readFailuresPutTheirFlagInTheLog() {
		logger.fail(7, 1);
		assertTrue(failedDownload().contains("Failed to read the logger configuration. [0x00080000]"));
		logger.fail(7, 0);
		logger.fail(3, 4);
		assertTrue(failedDownload().contains("Failed to read the logger memory. [0x00400000]"));
		logger.fail(3, 0);
		logger.fail(1, -1);
		String log = failedDownload();
		assertTrue(log, log.contains("Download failed.\nThe logger did not answer. [0x01000000]"));
		logger.fail(1, 0);
		logger.setClock(null);
		log = failedDownload();
		assertTrue(log, log.contains("The logger date is invalid. [0x00800000]"));
		assertFalse(log, log.contains("0x01000000"));
	}

	@Test
	public void openAndSaveFailuresPutTheirMessageInTheLog() throws Exception {
		activity = launch();
		DataLogger.attach(null);
		click(activity, R.id.download);
		assertTrue(text(activity, R.id.log).contains("Failed to open the device. [0x00004000]"));

		DataLogger.attach(logger);
		controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		assertTrue(loggerFolder("/", "Logger").createNewFile());
		click(activity, R.id.download);
		assertTrue(text(activity, R.id.log).contains("Failed to save the file."));
	}

	@Test
	public void failedEraseIsLoggedAndTheLoggerRestarted() {
		logger.fail(6, 1);
		byte[] memory = logger.memory();
		activity = launch();
		click(activity, R.id.clear);
		click(activity, R.id.download);
		assertTrue(text(activity, R.id.log).contains("Failed to clear the memory. [0x02000000]"));
		assertArrayEquals(memory, logger.memory());
		assertEquals(1, logger.restarts());
	}

	@Test
	public void logPanelShowsLinesFromBackgroundCode() throws Exception {
		activity = launch();
		Thread thread = new Thread(() -> LogHelper.log("line from the background"));
		thread.start();
		thread.join();
		idle();
		assertTrue(text(activity, R.id.log).endsWith("line from the background"));
	}

	@Test
	public void menuShowsAboutAndOpensSettings() {
		activity = launch();
		shadowOf(activity).clickMenuItem(R.id.action_about);
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1.2", ((TextView) about.findViewById(R.id.version)).getText().toString());

		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
	}
}
