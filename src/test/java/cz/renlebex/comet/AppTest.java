/*
 * Each test gets a DataLogger loaded from stubs/sample.mem, attached before it runs and detached
 * after with the device closed, so no state passes between tests. AsyncTasks run at once on the
 * calling thread, and click and tap idle the main looper, so when a helper returns, all the work
 * it started is done and the screen can be checked.
 */
package cz.renlebex.comet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import cz.renlebex.comet.device.Device;
import standin.DataLogger;

/** Starts each test with the stand-in logger attached, its clock fixed; helpers to drive the app. */
public abstract class AppTest {

	/**
	 * Both follow from the fixed clock set in newLogger: the file name a download gets, and the
	 * head text with its date line.
	 */
	static final String SAVED = "2026-03-07_09-05-03.mss";
	static final String HEAD = "\r[Desc]\rdesc=Cellar\rdatetime=07.03.2026 09:05:03\rprogversion=And_12"
			+ "\rfirmwareversion=01.05\r";

	DataLogger logger;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		logger = newLogger(Files.readAllBytes(new File("stubs/sample.mem").toPath()));
	}

	@After
	public void tearDown() {
		Device.finish();
		DataLogger.attach(null);
	}

	static DataLogger newLogger(byte[] image) {
		DataLogger logger = new DataLogger(image);
		logger.setClock(Clock.fixed(Instant.parse("2026-03-07T09:05:03Z"), ZoneOffset.UTC));
		DataLogger.attach(logger);
		return logger;
	}

	/**
	 * Static so that tests can pause, resume or send new intents to the last launched screen.
	 */
	static ActivityController<MainActivity> controller;

	static MainActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("cz.renlebex.comet", MainActivity.class.getName());
		controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		return controller.get();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Mirrors the download folder layout: external storage, then the root setting, then the
	 * logger's folder name.
	 */
	static File loggerFolder(String root, String name) {
		return new File(Environment.getExternalStorageDirectory() + root, name);
	}

	/** Opens Settings from the main screen's menu. */
	static Preferences openSettings(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// The menu click only records the started intent, so the Settings activity is built from
		// it here.
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(Preferences.class, intent).setup().get();
	}

	static void tap(Preferences settings, String key) {
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		idle();
	}

}
