/*
 * Attaches the chosen logger, launches MainActivity through AppTest, then prints the action bar
 * and three text views; it asserts nothing, so it passes unless something throws.
 */
package cz.renlebex.comet;

import android.app.ActionBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.DataLogger;

/**
 * Starts the app as the launcher does, under Robolectric, with the stand-in logger loaded from
 * the image named by -Dlogger.image (stubs/sample.mem by default, "none" for no logger attached),
 * and prints what the screen shows. Left out of the plain test run; README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Any value but "none" is read as a file path; a missing file makes fromImage throw,
		// ending the test before the launch.
		String image = System.getProperty("logger.image", "stubs/sample.mem");
		// Attached first, because D2xxManager reads this process-wide slot when asked for devices.
		DataLogger.attach("none".equals(image) ? null : DataLogger.fromImage(new File(image)));

		MainActivity activity = AppTest.launch();

		ActionBar bar = activity.getActionBar();
		System.out.println("Action bar: " + bar.getTitle() + " / " + bar.getSubtitle());
		System.out.println("Title:      " + ((TextView) activity.findViewById(R.id.title)).getText());
		System.out.println("Subtitle:   " + ((TextView) activity.findViewById(R.id.subtitle)).getText());
		System.out.println("Log:        " + ((TextView) activity.findViewById(R.id.log)).getText());
	}
}
