/*
 * Shows the held call's message and customer number while the driver drives to the pickup, and
 * ends with a result code for the screen that started it. onCreate reads the call, wires four
 * buttons and binds MessengerService. Once connected, the screen registers its callback messenger,
 * so server packets reach IncomingHandler, which passes them to onMessageReceived while the screen
 * is not paused. Every result is set through close, and finish adds the exit animation. onDestroy
 * unregisters and unbinds.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * On the way to the customer, bound to MessengerService. It closes with result 10 when the
 * customer has boarded, 11 on a 9051 for this call, 12 when the call is cancelled by the driver
 * (6075) or by the center (9085), and 99 from the exit or connection failure dialogs.
 */
public class ActivityGetIn extends FragmentActivity implements OnClickListener {

	/**
	 * Comes from the "call" extra. Its id is compared with the call id in incoming packets, and
	 * its number and coordinates feed the buttons.
	 */
	private CalvaviaCall call;

	/**
	 * Each dialog is built on first use and then reused. The isAdded check before show keeps a
	 * second tap from adding the same fragment twice.
	 */
	private DialogConnectionFailure dl_connection_failure;
	private DialogCallCancelConfirm dl_call_cancel_confirm;
	private DialogCallCancel dl_call_cancel;
	private DialogExit dl_exit;

	/**
	 * True between onPause and onResume. IncomingHandler drops every message in that time, so
	 * packets that arrive then are lost, not queued.
	 */
	private boolean gbOnPause = false;

	// 서버와 연결
	Messenger messengerService = null;
	/**
	 * Holds what bindService returned. doUnbindService acts only when this is true, so a failed
	 * bind is never unbound.
	 */
	boolean gbServiceBind;
	boolean gbServiceConnected;
	/**
	 * The service sends its replies here. The same instance goes in replyTo on both register and
	 * unregister.
	 */
	final Messenger messengerCallback = new Messenger(new IncomingHandler(this));
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			messengerService = new Messenger(binder);
			try {
				// Registration tells the service where to deliver packets. A RemoteException is
				// swallowed, and the screen still counts as connected.
				Message msg = Message.obtain(null, MessengerService.MSG_C_REGISTER);
				msg.replyTo = messengerCallback;
				messengerService.send(msg);
			} catch (RemoteException e) { }
			gbServiceConnected = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing messengerService makes doUnbindService skip the unregister message once the
			// service is gone.
			gbServiceConnected = false;
			messengerService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_get_in);

		// Precondition: the caller must put a CalvaviaCall under "call". Otherwise call is null
		// and the next line throws.
		call = (CalvaviaCall) getIntent().getSerializableExtra("call");
		((TextView) findViewById(R.id.tv_get_in_message)).setText(call.message);
		((TextView) findViewById(R.id.tv_get_in_customer)).setText(call.customerVirtualNumber);

		findViewById(R.id.bt_get_in_navigation).setOnClickListener(this);
		findViewById(R.id.bt_get_in_customer).setOnClickListener(this);
		findViewById(R.id.bt_get_in_cancel).setOnClickListener(this);
		findViewById(R.id.bt_get_in_boarded).setOnClickListener(this);

		// The binding made here is released in onDestroy.
		doBindService();
	}

	@Override
	public void onResume() {
		gbOnPause = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		gbOnPause = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters and unbinds before the activity is torn down.
		doUnbindService();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_get_in_navigation:
				navigation();
			break;

			case R.id.bt_get_in_customer:
				// ACTION_CALL dials the virtual number at once instead of opening the dialer.
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + call.customerVirtualNumber)));
			break;

			case R.id.bt_get_in_cancel:
				// Cancel asks first. Only the yes listener sends the cancel packet.
				if (dl_call_cancel_confirm == null) dl_call_cancel_confirm = new DialogCallCancelConfirm(cl_cancel_yes);
				if (!dl_call_cancel_confirm.isAdded()) dl_call_cancel_confirm.show(getSupportFragmentManager(), "cancel_confirm");
			break;

			case R.id.bt_get_in_boarded:
				// Boarded closes with no packet sent from this screen.
				close(Const.RESULT_CODE_GET_IN_COMPLETED);
			break;
		}
	}

	private void close(int resultCode) {
		// The launching intent is returned as the result data, so the caller gets its "call" extra
		// back.
		setResult(resultCode, getIntent());
		finish();
	}

	// 손님 위치로 내비게이션 실행 (좌표는 WGS84 도 단위)
	private void navigation() {
		// px and py are strings of integers, and parseInt throws NumberFormatException on anything
		// else. Only ActivityNotFoundException is caught below.
		double x = LatLonConverter.getDoubleX(Integer.parseInt(call.px));
		double y = LatLonConverter.getDoubleY(Integer.parseInt(call.py));
		// Const.kimgisa is filled with the message, x, y and an empty string, in that order. If no
		// app handles the URI, the error is logged and the screen stays.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Const.kimgisa, call.message, x, y, "")));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}

	/**
	 * Sends DRIVERCANCEL with the call id as its only data field, then closes at once without
	 * waiting for a server reply. A failed send is logged, and the screen still closes.
	 */
	private OnClickListener cl_cancel_yes = new OnClickListener() {
		public void onClick(View view) {
			dl_call_cancel_confirm.dismiss();
			try {
				Message msg = new Message();
				msg.what = MessengerService.MSG_C_SEND_DATA;
				msg.arg1 = Const.DRIVERCANCEL;
				msg.obj = Packet.makeData("" + call.id);
				messengerService.send(msg);
			} catch (RemoteException e) {
				Log.e("DEBUG", Log.getStackTraceString(e));
			}
			close(Const.RESULT_CODE_CALL_CANCEL);
		}
	};

	private OnClickListener cl_call_cancel_ok = new OnClickListener() {
		// The center's cancel only informs. OK closes with the same result as a driver cancel.
		public void onClick(View view) {
			dl_call_cancel.dismiss();
			close(Const.RESULT_CODE_CALL_CANCEL);
		}
	};

	void doBindService() {
		// BIND_AUTO_CREATE starts the service if it is not running.
		gbServiceBind = bindService(
				new Intent(getApplicationContext(), MessengerService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unregister goes out before unbindService. Resetting gbServiceBind makes a second call do
	 * nothing.
	 */
	void doUnbindService() {
		if (gbServiceBind) {
			if (messengerService != null) {
				try {
					Message msg = Message.obtain(null, MessengerService.MSG_C_UNREGISTER);
					msg.replyTo = messengerCallback;
					messengerService.send(msg);
				} catch(RemoteException e){ }
			}

			unbindService(mConnection);
			gbServiceBind = false;
		}
	}

	/**
	 * Static, with a weak reference, so a queued message does not keep a destroyed screen alive.
	 * Messages for a collected screen are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<ActivityGetIn> reference;

		public IncomingHandler(ActivityGetIn activity) {
			this.reference = new WeakReference<ActivityGetIn>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (reference == null) return;
			ActivityGetIn activity = reference.get();
			if (activity == null || activity.gbOnPause) return;

			switch (msg.what) {
				case MessengerService.MSG_C_SEND_DATA:
					try {
						activity.onMessageReceived((ChannelBuffer) msg.obj);
					} catch (Exception e) {
						Log.e("DEBUG", Log.getStackTraceString(e));
					}
					break;

				case MessengerService.MSG_S_CONNECTION_FAILURE:
					// The service reports that it lost the server. The dialog's OK closes the
					// screen with the finish result.
					activity.showDialogConnectionFailure();
					break;

				default:
					super.handleMessage(msg);
				break;
			}
		}
	}

	private OnClickListener cl_exit_yes = new OnClickListener() {
		public void onClick(View view) {
			dl_exit.dismiss();
			close(Const.RESULT_CODE_FINISH);
		}
	};

	private void showDialogExit() {
		// Reached only from the back key.
		if (dl_exit == null) dl_exit = new DialogExit(cl_exit_yes);
		if (!dl_exit.isAdded()) dl_exit.show(getSupportFragmentManager(), "exit");
	}

	private OnClickListener cl_connection_failure_ok = new OnClickListener() {
		public void onClick(View view) {
			close(Const.RESULT_CODE_FINISH);
		}
	};

	public void showDialogConnectionFailure() {
		if (dl_connection_failure == null) dl_connection_failure = new DialogConnectionFailure(cl_connection_failure_ok);
		if (!dl_connection_failure.isAdded()) dl_connection_failure.show(getSupportFragmentManager(), "connection_failure");
	}

	public void onMessageReceived(ChannelBuffer buffer) {
		try {
			// Field 0 is the message code, parsed as a short. Short or non-numeric packets throw
			// and are logged below.
			ArrayList<String> list_data = Packet.parse(buffer);
			short msg = Short.parseShort(list_data.get(0));
			// Both pushes name the call in field 3; one for another call is ignored.
			switch (msg) {
				case Const.S_CALLRUN:
					// Example: fields ["<S_CALLRUN>", a, b, "123"] with call.id 123 close the
					// screen. With 124 the packet is ignored.
					if (Integer.parseInt(list_data.get(3)) == call.id) close(Const.RESULT_CODE_GET_IN_SYNCHRONIZED);
				break;

				case Const.CENTERCANCEL:
					if (Integer.parseInt(list_data.get(3)) == call.id) {
						if (dl_call_cancel == null) dl_call_cancel = new DialogCallCancel(cl_call_cancel_ok);
						// A repeated center cancel shows the dialog only once, because of isAdded.
						if (!dl_call_cancel.isAdded()) dl_call_cancel.show(getSupportFragmentManager(), "call_cancel");
					}
				break;
			}
		}
		catch (Exception e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}

	@Override
	public void finish() {
		// Sets the exit animation before the activity finishes.
		overridePendingTransition(R.anim.zoom_enter, R.anim.slide_out_right);
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
		// Back never closes this screen directly; it goes through the exit dialog.
		if (event.getAction() == KeyEvent.ACTION_DOWN) showDialogExit();
		// Returning true consumes both key down and key up, so the system's own back handling
		// never runs.
		return true;
	}
}
