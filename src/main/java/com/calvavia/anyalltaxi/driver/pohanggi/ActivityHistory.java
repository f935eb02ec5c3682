/*
 * Shows today's date and, for today, this month and last month, a pair of counts fetched from
 * MessengerService. When the service connects, onServiceConnected registers messengerCallback and
 * sends one STATA request carrying today's date as yyyyMMdd. The STATR reply reaches
 * onMessageReceived through IncomingHandler, which copies packet fields 3 to 11 into list_result
 * and calls setText to render them as colored HTML. list_result is shared with onClick: tapping
 * today's run count opens ActivityHistoryToday only after a reply has stored a positive count. The
 * back key finishes directly, and a connection-failure message shows a dialog that finishes with
 * RESULT_CODE_FINISH.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.jboss.netty.buffer.ChannelBuffer;

public class ActivityHistory extends FragmentActivity implements OnClickListener {

	private TextView tv_date;
	private TextView tv_today_success;
	private TextView tv_today_cancel;
	private TextView tv_this_month;
	private TextView tv_this_month_success;
	private TextView tv_this_month_cancel;
	private TextView tv_last_month;
	private TextView tv_last_month_success;
	private TextView tv_last_month_cancel;

	/**
	 * These are indices into list_result, not into the packet. Because list_result starts at
	 * packet field 3, index 7 is packet field 10 and index 1 is packet field 4; indices 0, 3 and 6
	 * are stored but never shown.
	 */
	private static final int TODAY_SUCCESS = 7;
	private static final int TODAY_CANCEL = 8;
	private static final int THIS_MONTH_SUCCESS = 4;
	private static final int THIS_MONTH_CANCEL = 5;
	private static final int LAST_MONTH_SUCCESS = 1;
	private static final int LAST_MONTH_CANCEL = 2;

	// 상태값들
	private boolean gbOnPause = false;

	// 전송된 데이터를 저장할 리스트
	private ArrayList<String> list_result = new ArrayList<String>();
	
	// 서버에 접속할 수 없을 때 에러 메시지를 보여주는 다이얼로그
	private DialogConnectionFailure dl_connection_failure;

	// 서버와 연결
	Messenger messengerService = null;
	/**
	 * Holds what bindService returned; doUnbindService unregisters and unbinds only when it is
	 * true.
	 */
	boolean gbServiceBind;
	boolean gbServiceConnected;
	/**
	 * Sent as replyTo with both register and unregister, so the service is told to drop the
	 * messenger it was given.
	 */
	final Messenger messengerCallback = new Messenger(new IncomingHandler(this));
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			messengerService = new Messenger(binder);
			try {
				Message msg = Message.obtain(null, MessengerService.MSG_C_REGISTER);
				msg.replyTo = messengerCallback;
				messengerService.send(msg);
			} catch (RemoteException e) { }
			// The statistics request is sent only from here, so each new connection sends exactly
			// one request, and the screen has no other refresh.
			gbServiceConnected = true;

			// 통계 정보 요청
			getStat();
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
		setContentView(R.layout.activity_history);

		// 날짜
		tv_date = (TextView)findViewById(R.id.tv_history_date);
		tv_date.setTextColor(Color.WHITE);
		// The date label is computed once in onCreate and is not refreshed while the screen stays
		// open.
		tv_date.setText(getToday());

		// 금일 운행건수
		tv_today_success = (TextView)findViewById(R.id.tv_history_today_success);
		tv_today_success.setTextColor(Color.WHITE);

		// 금일 취소건수
		tv_today_cancel = (TextView)findViewById(R.id.tv_history_today_cancel);
		tv_today_cancel.setTextColor(Color.WHITE);

		// 금월
		tv_this_month = (TextView)findViewById(R.id.tv_history_this_month);
		tv_this_month.setTextColor(Color.WHITE);

		// 금월 운행건수
		tv_this_month_success = (TextView)findViewById(R.id.tv_history_this_month_success);
		tv_this_month_success.setTextColor(Color.WHITE);

		// 금월 취소건수
		tv_this_month_cancel = (TextView)findViewById(R.id.tv_history_this_month_cancel);
		tv_this_month_cancel.setTextColor(Color.WHITE);

		// 전월
		tv_last_month = (TextView)findViewById(R.id.tv_history_last_month);
		tv_last_month.setTextColor(Color.WHITE);

		// 전월 운행건수
		tv_last_month_success = (TextView)findViewById(R.id.tv_history_last_month_success);
		tv_last_month_success.setTextColor(Color.WHITE);

		// 전월 취소건수
		tv_last_month_cancel = (TextView)findViewById(R.id.tv_history_last_month_cancel);
		tv_last_month_cancel.setTextColor(Color.WHITE);

		// 금일 운행건수 클릭
		tv_today_success.setOnClickListener(this);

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
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			// 금일 운행건수 클릭
			case R.id.tv_history_today_success:
				try {
					// Before any reply, list_result is empty and get(7) throws, which is
					// swallowed, so the tap does nothing. A non-numeric value, zero or a negative
					// count also leaves the screen in place.
					int total = Integer.parseInt(list_result.get(TODAY_SUCCESS));
					if (total > 0) {
						showActivityHistoryToday();
					}
				}
				catch (Exception e) {
					
				}
			break;
		}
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
		private final WeakReference<ActivityHistory> reference;

		public IncomingHandler(ActivityHistory activity) {
			this.reference = new WeakReference<ActivityHistory>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (reference == null) return;
			ActivityHistory activity = reference.get();
			// Messages are dropped while paused, so a STATR reply that arrives then is lost, and
			// the counts stay blank until the next connection.
			if (activity == null || activity.gbOnPause) return;
			
			switch (msg.what) {
				case MessengerService.MSG_C_SEND_DATA:
					try {
						ChannelBuffer buffer = (ChannelBuffer)msg.obj;
						activity.onMessageReceived(buffer);
					} catch (Exception e) {
						Log.e("DEBUG", Log.getStackTraceString(e));
					}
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

	// 서버와 통신 문제 발생
	private OnClickListener cl_connection_failure_ok = new OnClickListener() {
		public void onClick(View view) {
			Intent intent = getIntent();
			setResult(Const.RESULT_CODE_FINISH, intent);
			overridePendingTransition(R.anim.zoom_enter, R.anim.slide_out_right);
			finish();
		}
	};

	public void showDialogConnectionFailure() {
		if (dl_connection_failure == null) {
			dl_connection_failure = new DialogConnectionFailure(cl_connection_failure_ok);
		}
		
		if (!dl_connection_failure.isAdded()) {
			dl_connection_failure.show(getSupportFragmentManager(), "connection_failure");
		}
	}

	// 금일 운행현황
	private void showActivityHistoryToday() {
		// The result code of ActivityHistoryToday is only logged in onActivityResult; it triggers
		// no refresh.
		Intent intent = new Intent(ActivityHistory.this, ActivityHistoryToday.class);
		startActivityForResult(intent, Const.REQUEST_CODE_HISTORY_TODAY);
		overridePendingTransition(R.anim.slide_in_right, R.anim.zoom_exit);
	}

	@SuppressWarnings("unchecked")
	public void onMessageReceived(ChannelBuffer buffer) {
		try {
			// 데이터 파싱
			ArrayList<String> list_data = Packet.parse(buffer);

			// 프로토콜 번호로 분기
			short code = Short.parseShort(list_data.get(0));
			switch (code) {

				// 통계
				case Const.STATR:
					// Indices 3 to 11 are read, so at least 12 fields are required; a shorter
					// STATR packet is ignored and the previous values stay on screen.
					if (list_data.size() >= 12) {
						// A later reply, as after a reconnect, replaces the earlier values.
						list_result.clear();
						// Packet field i goes to list_result index i minus 3, for example field 10
						// to index 7 (TODAY_SUCCESS).
						for (int i = 3; i < 12; i++) {
							list_result.add(list_data.get(i));
						}
						// After nine adds list_result holds nine entries, enough for index 8 used
						// by setText.
						setText();
					}
				break;
			}
		}
		catch (Exception e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}

	// 서버에 통계 요청!
	private void getStat() {
		try {
			// Calendar.MONTH is zero-based, hence the plus one, and %02d pads it, so month index 2
			// becomes 03. The date uses the device's default time zone.
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			String today = String.format(Locale.getDefault(), "%d%02d%02d", year, (month + 1), day); // 현재 날짜

			// The service gets the request kind in what, the protocol code in arg1 and the payload
			// in obj; replyTo is not set on this message.
			Message msg = new Message();
			msg.what = MessengerService.MSG_C_SEND_DATA;
			msg.arg1 = Const.STATA; // 통계 요청
			msg.obj = Packet.makeData(today); // 땡겨 올 날짜
			messengerService.send(msg);
		} catch(RemoteException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}

	private void setText() {
		// runOnUiThread runs the update at once when it is already on the UI thread and posts it
		// otherwise, so the views are always touched from the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// Each count is wrapped in a FONT tag whose color comes from a string resource,
				// and the result is parsed with Html.fromHtml into styled text.
				tv_today_success.setText(Html.fromHtml("운행 <FONT color="
						+ getString(R.string.string_color_orenge) + ">" + list_result.get(TODAY_SUCCESS) + "</FONT>건"));
				tv_today_cancel.setText(Html.fromHtml("취소 <FONT color="
						+ getString(R.string.string_color_yellow) + ">" + list_result.get(TODAY_CANCEL) + "</FONT>건"));
				tv_this_month.setText(Html.fromHtml("<FONT color="
						+ getString(R.string.string_color_green_down) + ">" + getThisMonth() + "</FONT>"));
				tv_this_month_success.setText(Html.fromHtml("운행 <FONT color="
						+ getString(R.string.string_color_yellow) + ">" + list_result.get(THIS_MONTH_SUCCESS) + "</FONT>건"));
				tv_this_month_cancel.setText(Html.fromHtml("취소 <FONT color="
						+ getString(R.string.string_color_yellow) + ">" + list_result.get(THIS_MONTH_CANCEL) + "</FONT>건"));
				tv_last_month.setText(Html.fromHtml("<FONT color="
						+ getString(R.string.string_color_green_down) + ">" + getLastMonth() + "</FONT>"));
				tv_last_month_success.setText(Html.fromHtml("운행 <FONT color="
						+ getString(R.string.string_color_yellow) + ">" + list_result.get(LAST_MONTH_SUCCESS) + "</FONT>건"));
				tv_last_month_cancel.setText(Html.fromHtml("취소 <FONT color="
						+ getString(R.string.string_color_yellow) + ">" + list_result.get(LAST_MONTH_CANCEL) + "</FONT>건"));
			}
		});
	}

	// 금일
	private String getToday() {
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int week = c.get(Calendar.DAY_OF_WEEK);
		// Builds the Korean long date; DAY_OF_WEEK goes through getDayName to get the
		// one-character weekday before the day suffix.
		return year + "년 " + (month + 1) + "월 " + day + "일 " + getDayName(week) + "요일";
	}

	// 금월
	private String getThisMonth() {
		final Calendar c = Calendar.getInstance();
		int month = c.get(Calendar.MONTH);
		return String.valueOf(month + 1) + "월";
	}

	// 전월
	private String getLastMonth() {
		Calendar c = Calendar.getInstance();
		// add rolls the year back as needed, so in January (MONTH 0) the result is MONTH 11 of the
		// year before and the label reads 12월.
		c.add(Calendar.MONTH, -1);
		int month = c.get(Calendar.MONTH);
		return String.valueOf(month + 1) + "월";
	}

	/**
	 * Maps each Calendar weekday constant to its one-character Korean name; any other value
	 * returns an empty string.
	 */
	private String getDayName(int day) {
		String day_name = "";
		switch (day) {
		case Calendar.SUNDAY:
			day_name = "일";
			break;
		case Calendar.MONDAY:
			day_name = "월";
			break;
		case Calendar.TUESDAY:
			day_name = "화";
			break;
		case Calendar.WEDNESDAY:
			day_name = "수";
			break;
		case Calendar.THURSDAY:
			day_name = "목";
			break;
		case Calendar.FRIDAY:
			day_name = "금";
			break;
		case Calendar.SATURDAY:
			day_name = "토";
			break;
		}
		return day_name;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("DEBUG", getClass().getName() + ".onActivityResult requestCode = " + requestCode);
		Log.d("DEBUG", getClass().getName() + ".onActivityResult resultCode = " + resultCode);
	}

	@Override
	public void finish() {
		// Gives every close path, including the back key and the failure dialog, the same closing
		// animation.
		overridePendingTransition(R.anim.zoom_enter, R.anim.slide_out_right);
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Back closes without confirmation and without setResult, so the caller
					// receives the default RESULT_CANCELED.
					finish();
				}
			break;
	
			default:
				result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
}
