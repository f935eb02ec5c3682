/*
 * Shows a screen with a button that launches an external navigation app and a confirm button that
 * returns RESULT_CODE_CALL_COMPLETED to the caller and finishes. onCreate binds to
 * MessengerService, and onServiceConnected registers messengerCallback so the service can push
 * packets. IncomingHandler passes those packets to onMessageReceived, which finishes with the same
 * result code when an S_CALLDONE packet arrives; a connection-failure message opens a dialog
 * instead. The back key goes through DialogHandler to an exit-confirmation dialog whose yes button
 * finishes with RESULT_CODE_FINISH. gbOnPause, kept by onPause and onResume, makes the handler
 * drop service messages while the screen is paused.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Build;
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
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.jboss.netty.buffer.ChannelBuffer;

public class ActivityGetOut extends FragmentActivity implements OnClickListener {

	private Button bt_get_out_ok;

	// 서버에 접속할 수 없을 때 에러 메시지를 보여주는 다이얼로그
	private DialogConnectionFailure dl_connection_failure;

	/**
	 * Read by IncomingHandler, which discards every service message while this is true, so packets
	 * that arrive while paused are lost rather than queued.
	 */
	private boolean gbOnPause = false;

	// 서버와 연결
	Messenger messengerService = null;
	/**
	 * Holds what bindService returned; doUnbindService unregisters and unbinds only when it is
	 * true, so a bind that failed is never unbound.
	 */
	boolean gbServiceBind;
	boolean gbServiceConnected;
	/**
	 * The same instance is sent as replyTo with both MSG_C_REGISTER and MSG_C_UNREGISTER, so the
	 * service is told to drop the messenger it was given.
	 */
	final Messenger messengerCallback = new Messenger(new IncomingHandler(this));
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Registration is sent before the connected flag is set; a RemoteException is ignored
			// and the flag still becomes true.
			messengerService = new Messenger(binder);
			try {
				Message msg = Message.obtain(null, MessengerService.MSG_C_REGISTER);
				msg.replyTo = messengerCallback;
				messengerService.send(msg);
			} catch (RemoteException e) { }
			gbServiceConnected = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			gbServiceConnected = false;
			// With messengerService null, doUnbindService skips the unregister message and only
			// unbinds.
			messengerService = null;
		}
	};

	private DialogHandler dialogHandler = new DialogHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_get_out);

		this.findViewById(R.id.bt_get_out_navigation).setOnClickListener(this);

		bt_get_out_ok = (Button)findViewById(R.id.bt_get_out_ok);
		// With the policy flag set, the confirm button is disabled and never gets a listener, so
		// the screen can then close only through the exit dialog, the failure dialog or an
		// S_CALLDONE packet.
		if(CalvaviaPolicy.DISABLE_CHANGE_STATE == true){
			bt_get_out_ok.setEnabled(false);
		}else{
			bt_get_out_ok.setOnClickListener(this);
		}

		// Binding is asynchronous; no packets reach this activity until onServiceConnected has
		// registered messengerCallback.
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
		// Unregistering and unbinding here pairs with the bind in onCreate, so the service stops
		// addressing this activity once it is destroyed.
		doUnbindService();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.bt_get_out_navigation:
				navigation();
			break;
			
			case R.id.bt_get_out_ok:
				// The launching intent itself is returned as result data, so the caller gets back
				// the extras it sent.
				intent = getIntent();
				setResult(Const.RESULT_CODE_CALL_COMPLETED, intent);
				finish();
			break;
		}
		
	}
	
	/**
	 * getLaunchIntentForPackage returns null when the package is missing or has no launchable
	 * activity, and then the tap does nothing.
	 */
	private void navigation(){
		String pkg = "com.locnall.KimGiSa";
		Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(pkg);
		// 내비게이션 앱이 설치되지 않은 경우 실행하지 않음
		if (intent != null) {
			startActivity(intent);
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

	/**
	 * Holds the activity only through a WeakReference; once the activity is collected, later
	 * messages are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<ActivityGetOut> reference;

		public IncomingHandler(ActivityGetOut activity) {
			this.reference = new WeakReference<ActivityGetOut>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (reference == null) return;
			ActivityGetOut activity = reference.get();
			if (activity == null || activity.gbOnPause) return;

			switch (msg.what) {
				case MessengerService.MSG_C_SEND_DATA:
					try {
						// A non-ChannelBuffer obj throws ClassCastException, which is logged and
						// the message ignored.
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

	// 다이얼로그에서 '종료' 버튼이 눌려졌을 경우
	private OnClickListener cl_exit_yes = new OnClickListener() {
		public void onClick(View view) {
			dl_exit.dismiss();
			Intent intent = getIntent();
			setResult(Const.RESULT_CODE_FINISH, intent);
			// finish() applies the same transition again, so both calls request identical
			// animations.
			overridePendingTransition(R.anim.zoom_enter, R.anim.slide_out_right);
			finish();
		}
	};

	// 종료 확인
	private DialogExit dl_exit;
	/**
	 * The dialog is created once and reused; the isAdded check keeps a second copy from being
	 * shown when back is pressed while it is already up.
	 */
	private void showDialogExit() {
		if (dl_exit == null) {
			dl_exit = new DialogExit(cl_exit_yes);
		}
		
		if (!dl_exit.isAdded()) {
			dl_exit.show(getSupportFragmentManager(), "exit");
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

	/**
	 * Same lazy, single-instance pattern as the exit dialog, so repeated failure messages show at
	 * most one dialog.
	 */
	public void showDialogConnectionFailure() {
		if (dl_connection_failure == null) {
			dl_connection_failure = new DialogConnectionFailure(cl_connection_failure_ok);
		}
		
		if (!dl_connection_failure.isAdded()) {
			dl_connection_failure.show(getSupportFragmentManager(), "connection_failure");
		}
	}

	@SuppressWarnings("unchecked")
	public void onMessageReceived(ChannelBuffer buffer) {
		try {
			// 데이터 파싱
			ArrayList<String> list_data = Packet.parse(buffer);

			// 프로토콜 번호로 분기
			short code = Short.parseShort(list_data.get(0));
			switch (code) {

				case Const.S_CALLDONE:
					// Field 3 is parsed only for logging, but a short or non-numeric packet throws
					// here before setResult, so the screen then stays open.
					int workState = Integer.parseInt(list_data.get(3));
					Log.d("DEBUG", "workState = " + workState);
					Intent intent = getIntent();
					setResult(Const.RESULT_CODE_CALL_COMPLETED, intent);
					finish();
				break;

			}
		}
		catch (Exception e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("DEBUG", getClass().getName() + ".onActivityResult requestCode = " + requestCode);
		Log.d("DEBUG", getClass().getName() + ".onActivityResult resultCode = " + resultCode);
	}

	@Override
	public void finish() {
		// Overriding finish gives every exit path, including the button, the packet and both
		// dialogs, the same closing animation.
		overridePendingTransition(R.anim.zoom_enter, R.anim.slide_out_right);
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed (true) for every action, and only ACTION_DOWN posts DIALOG_EXIT, so
		// back never finishes this screen directly.
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_EXIT);
					dialogHandler.sendMessage(msg);
				}
			break;
	
			default:
				result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	static class DialogHandler extends Handler {
		/**
		 * The only message code DialogHandler acts on; any other what value is ignored.
		 */
		public static final int DIALOG_EXIT = -1;
		private final WeakReference<ActivityGetOut> reference;

		public DialogHandler(ActivityGetOut activity) {
			this.reference = new WeakReference<ActivityGetOut>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (reference == null) return;
			ActivityGetOut activity = reference.get();
			switch (msg.what) {
				case DIALOG_EXIT:
					activity.showDialogExit();
				break;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Runs right after the state is saved, so later fragment transactions such as showing a
		// dialog are not rejected.
		invokeFragmentManagerNoteStateNotSaved();
	}

	// 상태 저장 이후에도 프래그먼트 트랜잭션이 가능하도록 리플렉션으로 noteStateNotSaved 호출
	private void invokeFragmentManagerNoteStateNotSaved() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return;
		}
		try {
			Class cls = getClass();
			// Walks up the superclass chain to the class whose simple name is Activity and reads
			// its private mFragments field. If no such class exists, getSuperclass eventually
			// returns null and the NullPointerException is caught below, as are a missing field or
			// method.
			do {
				cls = cls.getSuperclass();
			} while (!"Activity".equals(cls.getSimpleName()));
			Field fragmentMgrField = cls.getDeclaredField("mFragments");
			fragmentMgrField.setAccessible(true);

			Object fragmentMgr = fragmentMgrField.get(this);
			cls = fragmentMgr.getClass();

			Method noteStateNotSavedMethod = cls.getDeclaredMethod("noteStateNotSaved");
			noteStateNotSavedMethod.invoke(fragmentMgr);

			Log.d("DEBUG", "Successful call for noteStateNotSaved!!!");
		} catch (Exception ex) {
			Log.e("DEBUG", "Exception on worka FM.noteStateNotSaved", ex);
		}
	}
}
