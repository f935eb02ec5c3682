package com.calvavia.anyalltaxi.driver.pohanggi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a phone would do it: MessengerService built and bound, the SIM number, GPS,
 * the dispatch address (message 100), location fixes, and the main looper run while the app works.
 * Shared by the tests and by AppHost, the start.
 */
public class Device {
	public final Application app = RuntimeEnvironment.getApplication();
	public final ServiceController<MessengerService> service;
	public ActivityController<ActivityMain> main;

	public Device(String simNumber, String host, int port) throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(simNumber);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		service = Robolectric.buildService(MessengerService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MessengerService.class), service.get().onBind(null));
		new Messenger(service.get().onBind(null)).send(Message.obtain(null, MessengerService.MSG_C_CHANGE_HOST, port, 0, host));
		idle();
	}

	public ActivityMain start() {
		main = Robolectric.buildActivity(ActivityMain.class).setup();
		idle();
		return main.get();
	}

	public void stop() {
		service.destroy();
		idle();
		if (main != null) main.pause().stop().destroy();
		idle();
	}

	public LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** A GPS fix, as the receiver reports it once the app's 10 s update interval has passed. */
	public void fix(double latitude, double longitude) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(location);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most the given seconds. */
	public static void waitFor(String what, double seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The dialog fragment shown under the tag, or null. */
	public static DialogFragment dialog(FragmentActivity activity, String tag) {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
		return f != null && f.isAdded() && f.getView() != null ? (DialogFragment) f : null;
	}

	public static DialogFragment dialog(FragmentActivity activity) {
		return dialog(activity, "dialog");
	}

	public static void click(DialogFragment dialog, int id) {
		dialog.getView().findViewById(id).performClick();
		idle();
	}

	/**
	 * Opens the screen the parent asked for, as the system would: the parent is paused and the
	 * started intent builds the new screen.
	 */
	public static <T extends Activity> ActivityController<T> open(ActivityController<?> parent, Class<T> screen) {
		Intent intent = shadowOf(parent.get()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return open(parent, screen, intent);
	}

	public static <T extends Activity> ActivityController<T> open(ActivityController<?> parent, Class<T> screen, Intent intent) {
		parent.pause();
		ActivityController<T> child = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return child;
	}

	/** Hands a finished screen's result back to the parent and resumes it. */
	public static void close(ActivityController<?> parent, ActivityController<?> child) {
		assertTrue(child.get().isFinishing());
		shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
		child.pause().stop().destroy();
		parent.resume();
		idle();
	}

	/** The phone's back key: down, then up, through the screen's window. */
	public static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/**
	 * Answers a picture request as the phone's gallery and crop apps would: the album gives a
	 * content Uri, the crop a small photo in the data extra. False for any other intent.
	 */
	public static boolean gallery(Activity screen, Intent request) {
		if (Intent.ACTION_PICK.equals(request.getAction()))
			shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		else if ("com.android.camera.action.CROP".equals(request.getAction()))
			shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("data", photo()));
		else return false;
		idle();
		return true;
	}

	/** A noisy 120 x 120 photo, whose JPEG passes the app's 1024-byte check. */
	private static Bitmap photo() {
		Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		Random random = new Random(1);
		for (int x = 0; x < 120; x++)
			for (int y = 0; y < 120; y++) bitmap.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
		return bitmap;
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}
}
