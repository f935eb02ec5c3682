package com.calvavia.anyalltaxi.driver.pohanggi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app on Robolectric as a phone would, doing only the host's part (see Device),
 * for host.seconds, and prints the app's log and each dialog or screen that shows. host.tap names
 * views (ids) that the driver taps when a dialog shows them, for example bt_agreement_yes.
 * Not a test: surefire runs it only when named, see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		int port = Integer.getInteger("host.port", Const.PORT);
		int seconds = Integer.getInteger("host.seconds", 60);
		String[] taps = System.getProperty("host.tap", "").split(",");
		Device device = new Device(System.getProperty("host.sim", "01012345678"), "127.0.0.1", port);
		ActivityMain main = device.start();
		String shown = "";
		for (int tick = 0; tick < seconds * 10; tick++) {
			if (tick % 10 == 0) device.fix(36.019, 129.343);
			Device.idle();
			Thread.sleep(100);
			DialogFragment dialog = Device.dialog(main);
			String now = dialog == null ? "ActivityMain" : "ActivityMain + " + dialog.getClass().getSimpleName();
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next != null) now = "screen opened: " + next.getComponent().getClassName();
			if (!now.equals(shown)) System.out.println("== " + (shown = now));
			for (String tap : taps) {
				int id = tap.isEmpty() ? 0 : main.getResources().getIdentifier(tap, "id", main.getPackageName());
				if (dialog != null && id != 0 && dialog.getView().findViewById(id) != null) {
					System.out.println("== tap " + tap);
					Device.click(dialog, id);
					break;
				}
			}
			if (main.isFinishing()) break;
		}
		System.out.println("== " + (main.isFinishing() ? "the app finished" : "host stopped after " + seconds + " s"));
		device.stop();
	}
}
