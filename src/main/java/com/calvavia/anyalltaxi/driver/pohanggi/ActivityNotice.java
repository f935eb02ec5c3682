/*
 * Shows the center's notices in a list whose rows open and close. Binding starts in onCreate. On
 * connect the screen registers and asks for the list right away, so the list is requested once for
 * each bind. Replies go through IncomingHandler to onMessageReceived, which refills list_notice in
 * place; the adapter shares that list and is told to redraw. onDestroy unbinds and recycles the
 * adapter.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Notice list, bound to MessengerService. Once connected it asks 6042; the reply comes back under
 * the same code with the count in field 3, then one "title`content" field per notice. A tap opens
 * or closes a row; back closes the screen.
 */
public class ActivityNotice extends FragmentActivity implements AdapterView.OnItemClickListener {

	/**
	 * Shared by reference with NoticeAdapter. It is always cleared and refilled, never replaced,
	 * so the adapter keeps seeing the same list.
	 */
	private ArrayList<CalvaviaNotice> list_notice = new ArrayList<CalvaviaNotice>();
	private NoticeAdapter listAdapter;

	private DialogConnectionFailure dl_connection_failure;

	/**
	 * While true, incoming replies are dropped. Nothing asks for the list again on resume.
	 */
	private boolean gbOnPause = false;

	Messenger messengerService = null;
	boolean gbServiceBind;
	boolean gbServiceConnected;
	final Messenger messengerCallback = new Messenger(new IncomingHandler(this));
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			messengerService = new Messenger(binder);
			try {
				// Registration goes first so the reply has somewhere to land. Both sends share one
				// try, so if register fails the request is never sent.
				Message msg = Message.obtain(null, MessengerService.MSG_C_REGISTER);
				msg.replyTo = messengerCallback;
				messengerService.send(msg);

				// 공지사항 목록 요청
				msg = new Message();
				msg.what = MessengerService.MSG_C_SEND_DATA;
				msg.arg1 = Const.NOTILIST;
				// The list request carries no data fields.
				msg.obj = Packet.makeData();
				messengerService.send(msg);
			} catch (RemoteException e) {
				Log.e("DEBUG", Log.getStackTraceString(e));
			}
			// Set even when the sends above failed.
			gbServiceConnected = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			gbServiceConnected = false;
			messengerService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_notice);

		ListView listView = (ListView) findViewById(R.id.list_notice);
		listAdapter = new NoticeAdapter(getApplicationContext(), list_notice);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);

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
		doUnbindService();
		// The adapter is recycled after unbinding, since no packet can reach it after that.
		listAdapter.recycle();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes list_notice directly because the adapter is built on that list.
		CalvaviaNotice notice = list_notice.get(position);
		notice.gbOpen = !notice.gbOpen;
		listAdapter.notifyDataSetChanged();
	}

	void doBindService() {
		gbServiceBind = bindService(
				new Intent(getApplicationContext(), MessengerService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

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

	static class IncomingHandler extends Handler {
		private final WeakReference<ActivityNotice> reference;

		public IncomingHandler(ActivityNotice activity) {
			this.reference = new WeakReference<ActivityNotice>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (reference == null) return;
			ActivityNotice activity = reference.get();
			if (activity == null || activity.gbOnPause) return;

			switch (msg.what) {
				case MessengerService.MSG_C_SEND_DATA:
					// No try is needed here; onMessageReceived catches its own errors.
					activity.onMessageReceived((ChannelBuffer) msg.obj);
					break;

				case MessengerService.MSG_S_CONNECTION_FAILURE:
					activity.showDialogConnectionFailure();
					break;

				default:
					super.handleMessage(msg);
				break;
			}
		}
	}

	private View.OnClickListener cl_connection_failure_ok = new View.OnClickListener() {
		public void onClick(View view) {
			// The finish result tells the caller to close too.
			setResult(Const.RESULT_CODE_FINISH, getIntent());
			finish();
		}
	};

	public void showDialogConnectionFailure() {
		if (dl_connection_failure == null) dl_connection_failure = new DialogConnectionFailure(cl_connection_failure_ok);
		if (!dl_connection_failure.isAdded()) dl_connection_failure.show(getSupportFragmentManager(), "connection_failure");
	}

	public void onMessageReceived(ChannelBuffer buffer) {
		try {
			ArrayList<String> list_data = Packet.parse(buffer);
			// Packets with any other code are ignored.
			if (Short.parseShort(list_data.get(0)) != Const.NOTILIST) return;

			// Example: a count of "2" reads fields 4 and 5. A count larger than the fields present
			// throws after clear, leaving the notices added so far, and the adapter is not
			// notified.
			int count = Integer.parseInt(list_data.get(3));
			list_notice.clear();
			for (int i = 0; i < count; i++) {
				// With a limit of 2, only the first backtick splits. "Rest`day`off" gives the
				// title "Rest" and the content "day`off"; text with no backtick gets empty
				// content.
				String[] temp = list_data.get(4 + i).split("`", 2);
				CalvaviaNotice notice = new CalvaviaNotice();
				notice.title = temp[0];
				notice.content = temp.length > 1 ? temp[1] : "";
				list_notice.add(notice);
			}
			listAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}

	@Override
	public void finish() {
		// Sets the exit animation before the activity finishes.
		overridePendingTransition(R.anim.zoom_enter, R.anim.slide_out_right);
		super.finish();
	}
}
