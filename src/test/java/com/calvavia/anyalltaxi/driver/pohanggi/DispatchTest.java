/*
 * Drives sign-in, location reports, car-state changes and call offers end to end. Each test builds
 * a Device whose MessengerService talks over a real socket to a DispatchServer, pushes server
 * commands, then checks both the screens and the messages the server recorded. Helpers inherited
 * from SignedInBase (signIn, start, offer, received) set up the state. Server replies arrive
 * asynchronously, so any check that follows a push goes through waitFor, which keeps idling the
 * main looper until the condition holds, instead of reading the state at once.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import static com.calvavia.anyalltaxi.driver.pohanggi.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obmevik.util.FileManager;

import dispatch.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 9 and 19: sign-in and calls, over TCP through Client and MessengerService, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest extends SignedInBase {
	@Test
	public void knownDriverSignsIn() throws Exception {
		signIn();
		assertEquals(View.VISIBLE, main.findViewById(R.id.bt_main_top_notice).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bt_main_top_menu).getVisibility());
		// These values are only set once the login reply has been handled. The checks show that
		// the reply reached both the CalvaviaPolicy and CalvaviaDriver singletons.
		assertEquals(3, CalvaviaPolicy.getInstance().getResponseCallTime());
		assertEquals(1234, CalvaviaDriver.getInstance().getCarNumber());
		assertEquals(101, CalvaviaDriver.getInstance().getId());
		// Field 1 of the first 6031 message recorded by the server is the SIM number the Device
		// was built with.
		assertEquals(DRIVER, received("6031", 1).get(0)[1]);
	}

	@Test
	public void unknownDriverGetsLoginFailure() throws Exception {
		// The server does not know this number, so login never succeeds and the state button stays
		// hidden.
		start("01000000000");
		waitFor("login failure", 10, () -> dialog(main) instanceof DialogLoginFailure);
		assertEquals(View.GONE, main.findViewById(R.id.bt_main_state).getVisibility());
		click(dialog(main), R.id.bt_login_failure_phone_number);
		assertTrue(dialog(main) instanceof DialogPhoneNumber);
	}

	@Test
	public void driverWithoutCarModelIsSentToInput() throws Exception {
		// This driver signs in but is asked for more input, and the input screen opens in create
		// mode.
		start("01098765432");
		waitFor("input required", 10, () -> dialog(main) instanceof DialogLoginRequiredInput);
		click(dialog(main), R.id.bt_login_required_input_exit);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityInput.class.getName(), next.getComponent().getClassName());
		// The default of true makes the check fail if the extra is missing altogether.
		assertFalse(next.getBooleanExtra("edit", true));
	}

	@Test
	public void unreachableServerRetriesThenFails() throws Exception {
		FileManager.writeObject(RuntimeEnvironment.getApplication(), Const.FILE_NAME_AGREEMENT, "agreement");
		// Nothing answers on port 9 here, so each connect attempt fails and the app keeps retrying
		// until it gives up with DialogConnectionFailure.
		device = new Device(DRIVER, "127.0.0.1", 9);
		main = device.start();
		device.fix(36.019, 129.343);
		waitFor("connection failure", 10, () -> dialog(main) instanceof DialogConnectionFailure);
		assertEquals(main.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
		// One "please wait" toast is shown per retry, so the toast count equals the retry
		// constant.
		assertEquals(Const.CONECTION_RETRY_COUNT, ShadowToast.shownToastCount());
		click(dialog(main), R.id.bt_connection_failure_ok);
		assertTrue(main.isFinishing());
	}

	@Test
	public void senderGoesOnAfterAConnectThatThrows() throws Exception {
		FileManager.writeObject(RuntimeEnvironment.getApplication(), Const.FILE_NAME_AGREEMENT, "agreement");
		server = new DispatchServer(0, "stubs/drivers.txt").start();
		device = new Device(DRIVER, "127.0.0.1", 70000); // out of range: connecting throws
		main = device.start();
		device.fix(36.019, 129.343);
		Thread.sleep(1200); // the sender has tried the queued 6031
		// This points the running service at the live server. The queued message must still go
		// out, which shows the sender kept going after the earlier exception.
		new Messenger(device.service.get().onBind(null)).send(Message.obtain(null, MessengerService.MSG_C_CHANGE_HOST, server.getPort(), 0, "127.0.0.1"));
		waitFor("login", 10, () -> main.findViewById(R.id.bt_main_state).getVisibility() == View.VISIBLE);
	}

	@Test
	public void locationIsReportedAfterLogin() throws Exception {
		signIn();
		String[] report = received("6071", 1).get(0);
		// Field 3 packs latitude and then longitude as fixed-width decimal text, built from the
		// fix at 36.019, 129.343.
		assertEquals("36.0190000129.3430000000000", report[3]);
		// The state code is 01 before any button is pressed; the full button in the next test
		// turns it into 04.
		assertEquals("01", report[4]);
		assertEquals("101", report[7]);
	}

	@Test
	public void emptyAndFullFromButtonsAndPushes() throws Exception {
		signIn();
		// The earlier reports are counted first, so the one sent by the full button is found at
		// index reports.
		int reports = received("6071", 1).size();
		click(main, R.id.bt_main_state_full);
		assertEquals("04", received("6071", reports + 1).get(reports)[4]);
		assertEquals(Const.CAR_STATE_FULL, CalvaviaDriver.getInstance().getCarState());

		// Each server push drives the state without a button: "empty" checks the empty button and
		// sets the wait state, and "full" sets the full work state.
		server.command("empty " + DRIVER);
		waitFor("9992", 10, () -> ((RadioButton) main.findViewById(R.id.bt_main_state_empty)).isChecked());
		assertEquals(Const.WORK_STATE_WAIT, CalvaviaDriver.getInstance().getWorkState());
		server.command("full " + DRIVER);
		waitFor("9993", 10, () -> CalvaviaDriver.getInstance().getWorkState() == Const.WORK_STATE_FULL);
	}

	@Test
	public void acceptedOfferOpensBoarding() throws Exception {
		signIn();
		offer();
		// offer() leaves a DialogCall showing, whose title and content come from the offer's
		// distance and place text.
		DialogCall call = (DialogCall) dialog(main);
		assertEquals("손님 위치까지 1.2km", ((TextView) call.getView().findViewById(R.id.tv_call_title)).getText().toString());
		assertEquals("중앙동 역앞\n\n짐 있음", ((TextView) call.getView().findViewById(R.id.tv_call_content)).getText().toString());
		assertEquals(Const.WORK_STATE_CALL, CalvaviaDriver.getInstance().getWorkState());

		click(call, R.id.bt_call_accept);
		String[] accept = received("6074", 1).get(0);
		// These are fields 8 and 9 of the acceptance. The reject and timeout cases below send 2
		// and 3 in field 9.
		assertEquals("1", accept[8]);
		assertEquals("1", accept[9]);
		// The acceptance is also followed by a 6083 message.
		received("6083", 1);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityGetIn.class.getName(), next.getComponent().getClassName());
		// The offer reaches ActivityGetIn as a serializable extra, and its customer number matches
		// the one in the offer.
		CalvaviaCall held = (CalvaviaCall) next.getSerializableExtra("call");
		assertEquals("01055556666", held.customerVirtualNumber);
		assertEquals(Const.WORK_STATE_ALLOCATION, CalvaviaDriver.getInstance().getWorkState());
	}

	@Test
	public void rejectedAndTimedOutOffers() throws Exception {
		signIn();
		offer();
		click(dialog(main), R.id.bt_call_reject);
		assertEquals("2", received("6074", 1).get(0)[9]);
		assertEquals(Const.WORK_STATE_WAIT, CalvaviaDriver.getInstance().getWorkState());

		// Left unanswered, the second offer is reported with 3 in field 9, and its dialog then
		// closes by itself.
		offer();
		assertEquals("3", received("6074", 2).get(1)[9]);
		assertEquals("2", received("6074", 2).get(1)[8]);
		waitFor("the offer closed", 5, () -> dialog(main) == null);
	}

	@Test
	public void offerWithoutAPlaceShowsNothing() throws Exception {
		signIn();
		// This command has no place text, so the call state is still set but no dialog appears.
		server.command("call " + DRIVER + " 129.36 36.03 01055556666 [1.2km] 짐 있음");
		waitFor("the offer", 10, () -> CalvaviaDriver.getInstance().getWorkState() == Const.WORK_STATE_CALL);
		// One more idle lets any dialog posted by the state change be added before the null check.
		idle();
		assertNull(dialog(main));
	}

	@Test
	public void offerInTheBackgroundShowsOnReturn() throws Exception {
		signIn();
		// While main is paused, the offer only changes the work state; the dialog is held back
		// until resume.
		device.main.pause();
		server.command(OFFER);
		waitFor("the offer", 10, () -> CalvaviaDriver.getInstance().getWorkState() == Const.WORK_STATE_CALL);
		assertNull(dialog(main));
		device.main.resume();
		waitFor("the offer shown", 5, () -> dialog(main) instanceof DialogCall);
	}

	@Test
	public void cancelledCallAndLateAcceptance() throws Exception {
		signIn();
		offer();
		// When the server cancels call 1, a cancel dialog appears and the driver is back to
		// waiting.
		server.command("cancel 1");
		waitFor("cancel dialog", 10, () -> dialog(main) instanceof DialogCallCancel);
		assertEquals(Const.WORK_STATE_WAIT, CalvaviaDriver.getInstance().getWorkState());
		click(dialog(main), R.id.bt_call_cancel_ok);

		offer();
		server.responseTime = -1; // the center takes any acceptance as too late
		click(dialog(main), R.id.bt_call_accept);
		waitFor("call failure", 10, () -> dialog(main) instanceof DialogCallFailure);
		assertEquals(Const.WORK_STATE_WAIT, CalvaviaDriver.getInstance().getWorkState());
		// The failure dialog closes on a timer of CALL_FAILURE_CLOSE_TIME seconds, and the 3 extra
		// seconds leave room for polling.
		waitFor("the failure dialog closing itself", Const.CALL_FAILURE_CLOSE_TIME + 3, () -> dialog(main) == null);
	}
}
