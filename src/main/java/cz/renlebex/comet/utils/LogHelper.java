/*
 * Lines logged while no handler is set are dropped.
 */
package cz.renlebex.comet.utils;

import android.os.Handler;

/**
 * Passes log lines from any thread to the handler that shows them; each line is sent as msg.obj.
 */
public class LogHelper {

	private static Handler mHandler;

	public static void setHadler(Handler handler) {
		mHandler = handler;
	}

	public static void log(String text) {
		// Read once so that a change from another thread can't null it between the check and the
		// send.
		Handler handler = mHandler;
		if (handler != null)
			handler.obtainMessage(0, text).sendToTarget();
	}
}
