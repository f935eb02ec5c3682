/*
 * Walks the menu screens after sign-in: messages to the center, the phone number and driver info,
 * registration and editing through ActivityInput, and trip statistics in ActivityHistory and
 * ActivityHistoryToday. Screens are moved between with Device.open and Device.close, which act as
 * the system does in passing intents and results between controllers. So each child is built from
 * the intent its parent started, and it is closed only once it is finishing. Native graphics mode
 * lets the form's picture really be compressed, which the registration size check relies on. Two
 * tests feed reply buffers straight into ActivityInput to check its handling without a server.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import static com.calvavia.anyalltaxi.driver.pohanggi.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obmevik.util.FileManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14 to 17: the menu, registration and edit, statistics and today's trips. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest extends SignedInBase {

	/**
	 * Signs in, taps the menu button and builds ActivityMenu from the intent main started; main
	 * stays paused underneath.
	 */
	private ActivityController<ActivityMenu> menu() throws Exception {
		signIn();
		click(main, R.id.bt_main_top_menu);
		return open(device.main, ActivityMenu.class);
	}

	/**
	 * Sets the text of an edit field inside the dialog's view.
	 */
	private static void type(android.support.v4.app.DialogFragment dialog, int id, String text) {
		((EditText) dialog.getView().findViewById(id)).setText(text);
	}

	@Test
	public void messageToTheCenter() throws Exception {
		ActivityController<ActivityMenu> menu = menu();
		click(menu.get(), R.id.bt_menu_message);
		// An empty message is refused with a toast, and the dialog stays open.
		click(dialog(menu.get()), R.id.bt_message_ok);
		assertEquals(menu.get().getString(R.string.message_error), ShadowToast.getTextOfLatestToast());

		type(dialog(menu.get()), R.id.et_message, "차가 막혀 조금 늦습니다");
		click(dialog(menu.get()), R.id.bt_message_ok);
		assertNull(dialog(menu.get()));
		// Field 8 of the 6310 message carries the text exactly as typed.
		assertEquals("차가 막혀 조금 늦습니다", received("6310", 1).get(0)[8]);
	}

	@Test
	public void phoneNumberChangeReturns100() throws Exception {
		ActivityController<ActivityMenu> menu = menu();
		click(menu.get(), R.id.bt_menu_phone_number);
		type(dialog(menu.get()), R.id.et_phone_number, "01099998888");
		click(dialog(menu.get()), R.id.bt_phone_number_ok);
		assertEquals("01099998888", FileManager.readObject(device.app, Const.FILE_NAME_PHONE_NUMBER));
		// Going back after a number change returns RESULT_CODE_LOGIN. close then hands that to
		// main, which stays open rather than finishing.
		menu.get().onBackPressed();
		assertEquals(Const.RESULT_CODE_LOGIN, shadowOf(menu.get()).getResultCode());
		close(device.main, menu);
		assertFalse(main.isFinishing());
	}

	@Test
	public void driverInfoOpensEdit() throws Exception {
		ActivityController<ActivityMenu> menu = menu();
		click(menu.get(), R.id.bt_menu_driver_info);
		String info = ((TextView) dialog(menu.get()).getView().findViewById(R.id.tv_driver_info_content)).getText().toString();
		// The four lines shown are the company, car 1234, member 101 and the signed-in phone
		// number.
		assertEquals("소속 : 샘플운수\n차량 : 1234\n회원 : 101\n전화 : 01012345678", info);
		click(dialog(menu.get()), R.id.bt_driver_info_ok);
		ActivityController<ActivityInput> input = open(menu, ActivityInput.class);
		// Reached from the driver info dialog, the input screen opens in edit mode.
		assertTrue(input.getIntent().getBooleanExtra("edit", false));
	}

	@Test
	public void exitAndHistoryResultsCloseTheApp() throws Exception {
		ActivityController<ActivityMenu> menu = menu();
		click(menu.get(), R.id.bt_menu_history);
		Intent history = shadowOf(menu.get()).getNextStartedActivity();
		assertEquals(ActivityHistory.class.getName(), history.getComponent().getClassName());
		// The history screen's finish result is passed straight up: the menu returns it too, and
		// main finishes on it.
		shadowOf(menu.get()).receiveResult(history, Const.RESULT_CODE_FINISH, null);
		assertEquals(Const.RESULT_CODE_FINISH, shadowOf(menu.get()).getResultCode());
		close(device.main, menu);
		assertTrue(main.isFinishing());

		// The exit button path is checked on a second menu opened from the same main.
		click(main, R.id.bt_main_top_menu);
		ActivityController<ActivityMenu> again = open(device.main, ActivityMenu.class);
		click(again.get(), R.id.bt_menu_exit);
		click(dialog(again.get()), R.id.bt_exit_yes);
		assertEquals(Const.RESULT_CODE_FINISH, shadowOf(again.get()).getResultCode());
	}

	/** The input screen's form filled; each gap is refused with its toast first. */
	private void fillForm(Activity input) {
		// These are the toasts in the order the form checks its gaps. The fourth, for the missing
		// photo, also leaves the picture_select dialog open.
		String[] toasts = {"이름을 입력해 주세요", "차량의 모델명을 입력해 주세요", "차량의 색상을 입력해 주세요", "얼굴을 식별할 수 있는 사진을 추가해 주세요"};
		int[] fields = {R.id.et_input_name, R.id.et_input_car_model, R.id.et_input_car_color};
		String[] values = {"이기사", "아반떼", "검정"};
		for (int i = 0; i < toasts.length; i++) {
			click(input, R.id.bt_input_ok);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			// After each refusal the field just named is filled, so the next click meets the next
			// gap. The photo has no text field and is added through the gallery below.
			if (i < fields.length) ((EditText) input.findViewById(fields[i])).setText(values[i]);
		}
		click(dialog((android.support.v4.app.FragmentActivity) input, "picture_select"), R.id.bt_picture_select_album);
		Intent album = shadowOf(input).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		// gallery answers the pick with a content Uri, and then the crop with the generated photo.
		gallery(input, album);
		Intent crop = shadowOf(input).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		gallery(input, crop);
	}

	@Test
	public void registrationThenEdit() throws Exception {
		start("01098765432");
		waitFor("input required", 10, () -> dialog(main) instanceof DialogLoginRequiredInput);
		click(dialog(main), R.id.bt_login_required_input_exit);
		ActivityController<ActivityInput> input = open(device.main, ActivityInput.class);
		fillForm(input.get());
		click(input.get(), R.id.bt_input_ok);
		String[] info = received("6300", 1).get(0);
		// Fields 8 to 10 hold the name, model and colour. Field 11 is the picture's size, which
		// must be at least 1024.
		assertEquals(Arrays.asList("이기사", "아반떼", "검정"), Arrays.asList(info).subList(8, 11));
		assertTrue(Integer.parseInt(info[11]) >= 1024);
		// The 9300 reply finishes the input screen with RESULT_CODE_LOGIN, which close passes back
		// to main.
		waitFor("9300", 10, () -> input.get().isFinishing());
		assertEquals(Const.RESULT_CODE_LOGIN, shadowOf(input.get()).getResultCode());
		close(device.main, input);
		assertEquals(Const.WORK_STATE_WAIT, CalvaviaDriver.getInstance().getWorkState());

		// the next login carries the stored car model
		device.main.pause().stop().destroy();
		// Now that the car model is stored, a fresh start must log in without showing the input
		// dialog.
		main = device.start();
		device.fix(36.019, 129.343);
		waitFor("login", 10, () -> main.findViewById(R.id.bt_main_state).getVisibility() == android.view.View.VISIBLE);
		assertNull(dialog(main));

		click(main, R.id.bt_main_top_menu);
		ActivityController<ActivityMenu> menu = open(device.main, ActivityMenu.class);
		click(menu.get(), R.id.bt_menu_driver_info);
		click(dialog(menu.get()), R.id.bt_driver_info_ok);
		ActivityController<ActivityInput> edit = open(menu, ActivityInput.class);
		// Opening edit sends a 6301 request, and the 9301 reply fills in the form.
		received("6301", 1);
		waitFor("9301", 10, () -> text(edit.get(), R.id.et_input_name).equals("이기사"));
		assertEquals("아반떼", text(edit.get(), R.id.et_input_car_model));
		assertEquals("검정", text(edit.get(), R.id.et_input_car_color));
	}

	/** 9301: short code, int body size, then name, model, colour (byte size each) and the picture. */
	@Test
	public void driverInfoIsReassembledFromChunks() throws Exception {
		device = new Device(DRIVER, "127.0.0.1", 1);
		// The screen is built directly, without the menu, so chunks can be fed straight into
		// onMessageReceived.
		ActivityController<ActivityInput> input = ActivityController.of(new ActivityInput(), new Intent().putExtra("edit", true)).setup();
		// Text in the reply is KSC5601-encoded, so the three-character name takes 6 bytes. The
		// 3000-byte random picture makes the reply span several chunks.
		byte[] name = "박기사".getBytes("KSC5601"), picture = new byte[3000];
		Random random = new Random(2);
		random.nextBytes(picture);
		ChannelBuffer body = ChannelBuffers.dynamicBuffer();
		body.writeByte(name.length);
		body.writeBytes(name);
		// The model is 2 bytes long, and the zero length that follows leaves the colour empty.
		body.writeByte(2);
		body.writeBytes("K5".getBytes("KSC5601"));
		body.writeByte(0);
		body.writeInt(picture.length);
		body.writeBytes(picture);
		ChannelBuffer reply = ChannelBuffers.dynamicBuffer();
		reply.writeShort(9301);
		// The int length counts only the body: 1+6+1+2+1+4+3000 = 3015 bytes.
		reply.writeInt(body.readableBytes());
		reply.writeBytes(body);

		// The whole reply is 6 + 3015 = 3021 bytes. After chunks of 1000 and 1500, 521 bytes are
		// still missing, so the name stays empty until the last chunk completes the body.
		input.get().onMessageReceived(reply.readSlice(1000));
		input.get().onMessageReceived(reply.readSlice(1500));
		assertEquals("", text(input.get(), R.id.et_input_name));
		input.get().onMessageReceived(reply.readSlice(reply.readableBytes()));
		idle();
		assertEquals("박기사", text(input.get(), R.id.et_input_name));
		assertEquals("K5", text(input.get(), R.id.et_input_car_model));
		assertEquals("", text(input.get(), R.id.et_input_car_color));
	}

	@Test
	public void refusedRegistrationToastsAndStaysOpen() throws Exception {
		device = new Device(DRIVER, "127.0.0.1", 1);
		ActivityController<ActivityInput> input = ActivityController.of(new ActivityInput(), new Intent().putExtra("edit", false)).setup();
		// This is a short reply fed in with no server behind it. A refusal shows a toast and
		// leaves the screen open for another try.
		input.get().onMessageReceived(ChannelBuffers.wrappedBuffer(new byte[] {0x24, 0x54, 0, 0, 0, 1, 0}));
		assertEquals("등록에 실패 하였습니다", ShadowToast.getTextOfLatestToast());
		assertFalse(input.get().isFinishing());
	}

	@Test
	public void statisticsAndTodaysTrips() throws Exception {
		// boarding() leaves the boarding screen open. Marking the passenger boarded and then
		// confirming on the get-out screen completes one trip, which ends with a 6052 message.
		ActivityController<ActivityGetIn> getIn = boarding();
		click(getIn.get(), R.id.bt_get_in_boarded);
		close(device.main, getIn);
		ActivityController<ActivityGetOut> getOut = open(device.main, ActivityGetOut.class);
		click(getOut.get(), R.id.bt_get_out_ok);
		close(device.main, getOut);
		received("6052", 1);

		click(main, R.id.bt_main_top_menu);
		ActivityController<ActivityMenu> menu = open(device.main, ActivityMenu.class);
		click(menu.get(), R.id.bt_menu_history);
		ActivityController<ActivityHistory> history = open(menu, ActivityHistory.class);
		// Field 8 of the 6022 request is today's date in yyyyMMdd form.
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), received("6022", 1).get(0)[8]);
		// The counts fill in once the 9022 reply arrives: one completed trip today and this month,
		// and none cancelled.
		waitFor("9022", 10, () -> text(history.get(), R.id.tv_history_today_success).equals("운행 1건"));
		assertEquals("취소 0건", text(history.get(), R.id.tv_history_today_cancel));
		assertEquals("운행 1건", text(history.get(), R.id.tv_history_this_month_success));

		click(history.get(), R.id.tv_history_today_success);
		ActivityController<ActivityHistoryToday> today = open(history, ActivityHistoryToday.class);
		ListView list = today.get().findViewById(R.id.list_history_today);
		waitFor("9320", 10, () -> list.getCount() == 1);
		CalvaviaCallHistory trip = (CalvaviaCallHistory) list.getItemAtPosition(0);
		assertEquals("중앙동 역앞", trip.address.trim());
		// Row 0 is built from the adapter so that its call button can be clicked.
		android.view.View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.bt_history_today_call).performClick();
		// The row's call button dials the customer number that came with the offer.
		assertEquals("tel:01055556666", shadowOf(today.get()).getNextStartedActivity().getDataString());
	}

	@Test
	public void noTripsTodayOpensNothing() throws Exception {
		ActivityController<ActivityMenu> menu = menu();
		click(menu.get(), R.id.bt_menu_history);
		ActivityController<ActivityHistory> history = open(menu, ActivityHistory.class);
		waitFor("9022", 10, () -> text(history.get(), R.id.tv_history_today_success).equals("운행 0건"));
		click(history.get(), R.id.tv_history_today_success);
		// With zero trips today, tapping the count starts no screen at all.
		assertNull(shadowOf(history.get()).getNextStartedActivity());
	}
}
