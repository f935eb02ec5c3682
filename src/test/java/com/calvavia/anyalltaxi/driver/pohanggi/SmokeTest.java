package com.calvavia.anyalltaxi.driver.pohanggi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		Application app = RuntimeEnvironment.getApplication();
		MessengerService service = Robolectric.buildService(MessengerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class), service.onBind(null));
		ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("dialog"));
		System.out.println("DIALOG " + c.get().getSupportFragmentManager().findFragmentByTag("dialog"));
	}
}
