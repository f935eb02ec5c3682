package com.calvavia.anyalltaxi.driver.pohanggi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app on Robolectric as a phone would, doing only the host's part (see Device),
 * for host.seconds. As the system does, it opens each screen of this app that the screen on top
 * starts and hands its result back when it finishes, and answers the gallery and crop requests.
 * It prints the app's log, each screen, dialog, toast and intent for another app. host.tap lists
 * steps, done in order, each once, as soon as its view shows: ID taps it, ID=TEXT types into it,
 * back presses the back key. Not a test: surefire runs it only when named, see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		int port = Integer.getInteger("host.port", Const.PORT);
		int seconds = Integer.getInteger("host.seconds", 60);
		Deque<String> steps = new ArrayDeque<>(Arrays.asList(System.getProperty("host.tap", "").split(",")));
		steps.remove("");
		Device device = new Device(System.getProperty("host.sim", "01012345678"), "127.0.0.1", port);
		device.start();
		Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
		screens.push(device.main);
		System.out.println("== screen opened: ActivityMain");
		DialogFragment shown = null;
		int toasts = ShadowToast.shownToastCount();
		for (int tick = 0; tick < seconds * 10; tick++) {
			if (tick % 10 == 0) device.fix(36.019, 129.343);
			Device.idle();
			Thread.sleep(100);
			Device.idle();
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
			}
			ActivityController<? extends Activity> top = screens.peek();
			if (top.get().isFinishing()) {
				screens.pop();
				System.out.println("== screen closed: " + top.get().getClass().getSimpleName() + ", result " + shadowOf(top.get()).getResultCode());
				if (screens.isEmpty()) break;
				Device.close(screens.peek(), top);
				continue;
			}
			Intent next = shadowOf(top.get()).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(top.get().getPackageName())) {
				Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				System.out.println("== screen opened: " + screen.getSimpleName());
				screens.push(Device.open(top, screen, next));
				continue;
			}
			if (next != null) {
				System.out.println("== intent for another app: " + next.getAction() + " " + next.getDataString());
				Device.gallery(top.get(), next);
				continue;
			}
			DialogFragment dialog = dialog((FragmentActivity) top.get());
			if (dialog != shown && (shown = dialog) != null)
				System.out.println("== dialog: " + dialog.getClass().getSimpleName() + " on " + top.get().getClass().getSimpleName());
			if (!steps.isEmpty() && step(top.get(), dialog, steps.peek())) System.out.println("== step " + steps.poll());
		}
		System.out.println("== " + (screens.isEmpty() ? "the app finished" : "host stopped after " + seconds + " s"));
		while (screens.size() > 1) screens.pop().pause().stop().destroy();
		device.stop();
	}

	/** The dialog fragment shown over the screen, whatever its tag, or null. */
	private static DialogFragment dialog(FragmentActivity screen) {
		DialogFragment shown = null;
		for (Fragment f : screen.getSupportFragmentManager().getFragments())
			if (f instanceof DialogFragment && f.isAdded() && f.getView() != null) shown = (DialogFragment) f;
		return shown;
	}

	/**
	 * Does the step once its view shows in the dialog, or on the screen when no dialog covers it,
	 * as a finger would; false while it waits. A text view shows once it has text. A view without
	 * a click of its own inside a list row taps that row.
	 */
	private static boolean step(Activity screen, DialogFragment dialog, String step) {
		if (step.equals("back")) {
			Device.back(screen);
			return true;
		}
		String[] idText = step.split("=", 2);
		int id = screen.getResources().getIdentifier(idText[0], "id", screen.getPackageName());
		View view = id == 0 ? null : dialog != null ? dialog.getView().findViewById(id) : screen.findViewById(id);
		if (view == null || !view.isShown()) return false;
		if (idText.length == 2) {
			((EditText) view).setText(idText[1]);
			return true;
		}
		if (view instanceof TextView && ((TextView) view).length() == 0) return false;
		for (View row = view; !view.hasOnClickListeners() && row.getParent() instanceof View; row = (View) row.getParent())
			if (row.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				Device.idle();
				return true;
			}
		view.performClick();
		Device.idle();
		return true;
	}
}
