/*
 * The menu screen. It never binds; it sends packets through the Messenger taken from the
 * "messenger" extra and passes that same Messenger to ActivityInput. Buttons open dialogs that are
 * built on first use, or start the history and input screens for a result. A finish result from
 * history is passed up the same way as exit. Every result is set with the launching intent.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

/**
 * The menu. It sends through the messenger that main hands over in the "messenger" extra. Result
 * 100 tells main the phone number changed, 99 closes the app; back just closes the menu.
 */
public class ActivityMenu extends FragmentActivity implements OnClickListener {

	/**
	 * Owned by the caller's binding. This screen never registers, binds or unbinds with it.
	 */
	private Messenger messengerService;

	/**
	 * Built on first tap and reused. isAdded keeps a double tap from adding a fragment twice.
	 */
	private DialogDriverInfo dl_driver_info;
	private DialogPhoneNumber dl_phone_number;
	private DialogMessage dl_message;
	private DialogExit dl_exit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_menu);

		messengerService = getIntent().getParcelableExtra("messenger");

		findViewById(R.id.bt_menu_driver_info).setOnClickListener(this);
		findViewById(R.id.bt_menu_phone_number).setOnClickListener(this);
		findViewById(R.id.bt_menu_history).setOnClickListener(this);
		findViewById(R.id.bt_menu_message).setOnClickListener(this);
		findViewById(R.id.bt_menu_exit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_menu_driver_info:
				if (dl_driver_info == null) dl_driver_info = new DialogDriverInfo(cl_driver_info_ok);
				if (!dl_driver_info.isAdded()) dl_driver_info.show(getSupportFragmentManager(), "dialog");
			break;

			case R.id.bt_menu_phone_number:
				// OK only sets a result and the menu stays open, so main sees the change only when
				// the menu closes.
				if (dl_phone_number == null) dl_phone_number = new DialogPhoneNumber(phoneNumberListener, true);
				if (!dl_phone_number.isAdded()) dl_phone_number.show(getSupportFragmentManager(), "dialog");
			break;

			case R.id.bt_menu_history:
				// Of the results coming back from history, only the finish result is acted on.
				startActivityForResult(new Intent(this, ActivityHistory.class), Const.REQUEST_CODE_HISTORY);
				// Called right after startActivity, so it sets the enter animation of the new
				// screen.
				overridePendingTransition(R.anim.slide_in_right, R.anim.zoom_exit);
			break;

			case R.id.bt_menu_message:
				if (dl_message == null) dl_message = new DialogMessage(messageListener);
				if (!dl_message.isAdded()) dl_message.show(getSupportFragmentManager(), "dialog");
			break;

			case R.id.bt_menu_exit:
				if (dl_exit == null) dl_exit = new DialogExit(cl_exit_yes);
				if (!dl_exit.isAdded()) dl_exit.show(getSupportFragmentManager(), "dialog");
			break;
		}
	}

	private OnClickListener cl_driver_info_ok = new OnClickListener() {
		public void onClick(View view) {
			dl_driver_info.dismiss();
			Intent intent = new Intent(ActivityMenu.this, ActivityInput.class);
			intent.putExtra("edit", true);
			// ActivityInput gets the same Messenger, so it can send without binding. Its result is
			// not handled in onActivityResult.
			intent.putExtra("messenger", messengerService);
			startActivityForResult(intent, Const.REQUEST_CODE_INPUT);
			overridePendingTransition(R.anim.slide_in_right, R.anim.zoom_exit);
		}
	};

	private DialogEventListener phoneNumberListener = new DialogEventListener() {
		public void onOk() {
			// If exit follows, the finish result replaces this one, because the last setResult
			// before finish wins.
			setResult(Const.RESULT_CODE_LOGIN, getIntent());
		}
		public void onCancel() {
		}
	};

	// 센터에 메시지 전송 (DialogMessage가 CalvaviaDriver에 저장한 메시지)
	private DialogEventListener messageListener = new DialogEventListener() {
		public void onOk() {
			try {
				Message msg = new Message();
				msg.what = MessengerService.MSG_C_SEND_DATA;
				msg.arg1 = Const.C_DRIVER_MESSAGE;
				msg.obj = Packet.makeData(CalvaviaDriver.getInstance().getMessage());
				// The stored text goes out as one data field. A RemoteException is only logged,
				// and the user sees nothing.
				messengerService.send(msg);
			} catch (RemoteException e) {
				Log.e("DEBUG", Log.getStackTraceString(e));
			}
		}
		public void onCancel() {
		}
	};

	private OnClickListener cl_exit_yes = new OnClickListener() {
		public void onClick(View view) {
			dl_exit.dismiss();
			setResult(Const.RESULT_CODE_FINISH, getIntent());
			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every other result, from history or input, leaves the menu open.
		if (requestCode == Const.REQUEST_CODE_HISTORY && resultCode == Const.RESULT_CODE_FINISH) {
			setResult(Const.RESULT_CODE_FINISH, getIntent());
			finish();
		}
	}

	@Override
	public void finish() {
		// Sets the exit animation before the activity finishes.
		overridePendingTransition(R.anim.zoom_enter, R.anim.slide_out_right);
		super.finish();
	}
}
