/*
 * Runs the app end to end against an in-process DispatchServer. Each test signs in through
 * SignedInBase, works the screens and dialogs with the Device helpers, and then checks both what
 * the screens show and the frames the server received. Field 8 of the 6051, 6052 and 6075 frames
 * is the call id, which is "1" here because the server numbers calls from calls.size() + 1. Pushes
 * from server commands arrive asynchronously, so their effects are awaited with waitFor.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import static com.calvavia.anyalltaxi.driver.pohanggi.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 10 to 13, 18 and 20: boarding, drop-off, notices, exit and push registration. */
@RunWith(RobolectricTestRunner.class)
public class TripTest extends SignedInBase {
	/**
	 * Device is null in pushRegistrationStoresTheId, which starts no app, so the inherited
	 * device.stop() would throw.
	 */
	@Override
	public void tearDown() throws Exception {
		if (device != null) super.tearDown();
	}


	@Test
	public void boardedThenDroppedOff() throws Exception {
		ActivityController<ActivityGetIn> getIn = boarding();
		assertEquals("중앙동 역앞 [1.2km] 짐 있음", text(getIn.get(), R.id.tv_get_in_message));
		assertEquals("01055556666", text(getIn.get(), R.id.tv_get_in_customer));

		click(getIn.get(), R.id.bt_get_in_boarded);
		close(device.main, getIn);
		// The app reports boarding with 6051 naming call 1, and the server then marks that call
		// DRIVE.
		assertEquals("1", received("6051", 1).get(0)[8]);
		assertEquals(Const.WORK_STATE_FULL, CalvaviaDriver.getInstance().getWorkState());

		ActivityController<ActivityGetOut> getOut = open(device.main, ActivityGetOut.class);
		click(getOut.get(), R.id.bt_get_out_navigation);
		assertNull("no navigation app installed", shadowOf(getOut.get()).getNextStartedActivity());
		click(getOut.get(), R.id.bt_get_out_ok);
		close(device.main, getOut);
		String[] done = received("6052", 1).get(0);
		// Fields 8 to 14 of the drop-off frame are call id 1 followed by six zeros.
		assertEquals(Arrays.asList("1", "0", "0", "0", "0", "0", "0"), Arrays.asList(done).subList(8, 15));
		assertEquals(Const.WORK_STATE_WAIT, CalvaviaDriver.getInstance().getWorkState());
	}

	@Test
	public void restartWithTheCallPendingReopensBoarding() throws Exception {
		ActivityController<ActivityGetIn> getIn = boarding();
		// Destroying both screens and starting again acts as a restart while the server still
		// holds call 1 as ALLOCATED.
		getIn.pause().stop().destroy();
		device.main.stop().destroy();
		main = device.start();
		device.fix(36.019, 129.343);
		// The server's 6041 reply lists the held call with state "1" for ALLOCATED, and the app
		// should then start boarding by itself.
		waitFor("6041's boarding", 10, () -> shadowOf(main).peekNextStartedActivity() != null);
		getIn = open(device.main, ActivityGetIn.class);
		click(getIn.get(), R.id.bt_get_in_boarded);
		close(device.main, getIn);
		assertEquals("1", received("6051", 1).get(0)[8]);
	}

	@Test
	public void boardingNavigationAndCustomerCall() throws Exception {
		ActivityController<ActivityGetIn> getIn = boarding();
		click(getIn.get(), R.id.bt_get_in_navigation);
		Intent navigation = shadowOf(getIn.get()).getNextStartedActivity();
		// The server sent the position scaled as 129.36 × 3,600,000 = 465696000 and 36.03 ×
		// 3,600,000 = 129708000, yet the intent carries degrees again.
		assertEquals("kimgisa://addPOI?name=중앙동 역앞 [1.2km] 짐 있음&coord_type=wgs84&pos_x=129.36&pos_y=36.03&uid=01011112222&key=",
				navigation.getDataString());

		click(getIn.get(), R.id.bt_get_in_customer);
		Intent dial = shadowOf(getIn.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:01055556666", dial.getDataString());
	}

	@Test
	public void driverCancelsOnTheWay() throws Exception {
		ActivityController<ActivityGetIn> getIn = boarding();
		click(getIn.get(), R.id.bt_get_in_cancel);
		// The 6075 frame follows the yes button of the confirm dialog tagged cancel_confirm.
		click(dialog(getIn.get(), "cancel_confirm"), R.id.bt_call_cancel_confirm_yes);
		assertEquals("1", received("6075", 1).get(0)[8]);
		close(device.main, getIn);
		assertEquals(Const.WORK_STATE_WAIT, CalvaviaDriver.getInstance().getWorkState());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void centerCancelsOnTheWay() throws Exception {
		ActivityController<ActivityGetIn> getIn = boarding();
		// Marks call 1 CANCELLED and pushes 9085 to the driver's session.
		server.command("cancel 1");
		waitFor("the cancel dialog", 10, () -> dialog(getIn.get(), "call_cancel") != null);
		click(dialog(getIn.get(), "call_cancel"), R.id.bt_call_cancel_ok);
		close(device.main, getIn);
		assertEquals(Const.WORK_STATE_WAIT, CalvaviaDriver.getInstance().getWorkState());
	}

	@Test
	public void centerBoardsAndFinishesTheTrip() throws Exception {
		ActivityController<ActivityGetIn> getIn = boarding();
		server.command("board 1");
		waitFor("9051", 10, () -> getIn.get().isFinishing());
		close(device.main, getIn);
		ActivityController<ActivityGetOut> getOut = open(device.main, ActivityGetOut.class);
		// This is checked at once: a boarding pushed by the center must not make the app send its
		// own 6051.
		assertTrue(server.received("6051").isEmpty());

		// The 9052 push carries 1 rather than the call id, yet the app's 6052 answer still names
		// call 1 in field 8.
		server.command("done 1");
		waitFor("9052", 10, () -> getOut.get().isFinishing());
		close(device.main, getOut);
		assertEquals("1", received("6052", 1).get(0)[8]);
	}

	@Test
	public void exitFromBoarding() throws Exception {
		ActivityController<ActivityGetIn> getIn = boarding();
		back(getIn.get());
		click(dialog(getIn.get(), "exit"), R.id.bt_exit_yes);
		close(device.main, getIn);
		assertTrue(main.isFinishing());
	}

	@Test
	public void pushedNoticesShowOneAfterAnother() throws Exception {
		signIn();
		// The server stores the title and content split at the backtick, and pushes them joined by
		// a newline instead.
		server.command("notice 휴무 안내`내일은 쉽니다");
		waitFor("the first notice", 10, () -> dialog(main) instanceof DialogNotice);
		// An empty command stores nothing but still pushes an empty 9086, and the checks below
		// expect no dialog for it.
		server.command("notice");
		server.command("notice 요금 안내`요금이 바뀝니다");
		// The server pauses 50 ms after each frame, so this sleep lets both pushes arrive before
		// idle().
		Thread.sleep(300);
		idle(); // both arrive while the first is open
		assertEquals("휴무 안내\n내일은 쉽니다", ((TextView) dialog(main).getView().findViewById(R.id.tv_notice_message)).getText().toString());
		click(dialog(main), R.id.bt_notice_ok);
		waitFor("the second notice", 10, () -> dialog(main) instanceof DialogNotice);
		assertEquals("요금 안내\n요금이 바뀝니다", ((TextView) dialog(main).getView().findViewById(R.id.tv_notice_message)).getText().toString());
		click(dialog(main), R.id.bt_notice_ok);
		assertNull(dialog(main));
	}

	@Test
	public void noticeListFromTheNoticeButton() throws Exception {
		signIn();
		server.command("notice 휴무 안내`내일은 쉽니다");
		waitFor("the pushed notice", 10, () -> dialog(main) instanceof DialogNotice);
		// This notice is stored second, so the server's 6042 reply lists two notices.
		server.command("notice 요금 안내`요금이 바뀝니다");
		click(main, R.id.bt_main_top_notice);
		ActivityController<ActivityNotice> notice = open(device.main, ActivityNotice.class);
		ListView list = notice.get().findViewById(R.id.list_notice);
		waitFor("the notice list", 10, () -> list.getCount() == 2);
		CalvaviaNotice first = (CalvaviaNotice) list.getItemAtPosition(0);
		assertEquals("휴무 안내", first.title);
		assertEquals("내일은 쉽니다", first.content);

		list.performItemClick(null, 0, 0);
		assertTrue(first.gbOpen);
		list.performItemClick(null, 0, 0);
		assertFalse(first.gbOpen);
	}

	@Test
	public void exitFromMainSignsOut() throws Exception {
		signIn();
		back(main);
		click(dialog(main), R.id.bt_exit_yes);
		assertTrue(main.isFinishing());
		// Field 1 of the 6000 frame is the driver's phone, which is the key the server looks
		// drivers up by.
		assertEquals(CalvaviaDriver.getInstance().getPhoneNumber(), received("6000", 1).get(0)[1]);
	}

	@Test
	public void pushRegistrationStoresTheId() throws Exception {
		// GCMBaseIntentService passes the registration_id of a REGISTRATION intent to
		// onRegistered.
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91-test");
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		waitFor("the registration", 5, () -> "APA91-test".equals(CalvaviaCustomer.getInstance().getGcmRegistrationId()));
	}
}
