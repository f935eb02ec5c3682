/*
 * Runs the main screen of a taxi driver client. It logs in once the terms are agreed, a phone
 * number of at least 10 characters is known and the bound MessengerService is connected, all
 * checked on each location fix. Server packets come back from the service through IncomingHandler
 * into onMessageReceived, which switches on the code in the first field and drives setWorkState,
 * dialogs and child activities. Dialog requests are posted to dialogHandler, which first dismisses
 * the fragment tagged "dialog" and then shows the next one. Background threads poll shared flags
 * once a second for the call countdown, the accept wait, the failure auto-close, the GPS recheck
 * and the periodic location reports.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.obmevik.util.FileManager;
import com.obmevik.util.SystemEx;
import com.obmevik.util.WakeLockEx;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Receives clicks from the notice and menu buttons, empty/full changes from the state radio group
 * and fused location updates. The fused updates go straight into updateLocation.
 */
public class ActivityMain extends FragmentActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, LocationListener {

	private LocationManager locationManager;
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest locationRequest;
	/**
	 * Milliseconds between location updates; the fastest interval is half of this, 5000 ms.
	 */
	private static final int LOCATION_REQUEST_INTERVAL = 10000;

	/**
	 * Latest non-null fix seen by updateLocation. It is static, so it is shared by every instance,
	 * and this class never resets it to null.
	 */
	public static Location last_location = null;

	private CalvaviaPolicy policy;
	private CalvaviaCall call;
	private CalvaviaCenter center;
	private CalvaviaDriver driver;

	/**
	 * True between onPause and onResume. Worker threads read it to hold the call timeout and the
	 * GPS recheck while the screen is not in front, and packet handlers read it to ignore some
	 * messages.
	 */
	private boolean gbOnPause = false;
	private boolean gbAgreement = false;
	private boolean gbPhoneNumber = false;
	/**
	 * Set by login() and never cleared in this class, so updateLocation starts at most one login
	 * per activity instance.
	 */
	private boolean gbTryLogin = false;
	/**
	 * True after a LOGINR with a non-zero driver id. updateLocationToServer loops while it holds,
	 * and onDestroy clears it to end that loop.
	 */
	private boolean gbLogin = false;
	/**
	 * Set when GNSS reports it stopped. It keeps startGpsStopedEventListener waiting through a
	 * pause, and onDestroy clears it so that thread can exit.
	 */
	private boolean gbCheckGps = false;
	/**
	 * Mirrors whether the blinking animation is running; the animation listener sets it on start
	 * and clears it on end.
	 */
	private boolean gbAnimation;
	/**
	 * True while the incoming-call countdown thread should keep going. It is cleared on accept,
	 * reject, timeout, entering GetIn and destroy, and while it is set the location report counter
	 * does not advance.
	 */
	private boolean gbCountDown;

	/**
	 * Marks a CALL that arrived while paused. Its popup is shown from onResume, and onResume and
	 * sendLocation both reject it once it is older than the response time.
	 */
	private boolean gbBackgroundCall = false;
	private long glBackgroundCallTime;

	/**
	 * FIFO of notice texts. NOTIALARM appends under a lock and showDialogNotice removes from the
	 * head.
	 */
	private ArrayList<String> list_notice = new ArrayList<String>();
	/**
	 * Seconds left on the call dialog. countdownCall counts it down and the UI label is refreshed
	 * from it.
	 */
	private int gnCountdown;
	/**
	 * Becomes null when the engine cannot take Korean, so each use checks for null first.
	 */
	private TextToSpeech tts;

	/**
	 * gbServiceBind holds the bindService result, gbServiceConnected is set by the connection
	 * callback, and messengerService stays null until the service is connected.
	 */
	boolean gbServiceBind;
	boolean gbServiceConnected;
	Messenger messengerService = null;
	/**
	 * Passed as replyTo on register, unregister and data messages so that the service can post
	 * packets back into IncomingHandler.
	 */
	final Messenger messengerCallback = new Messenger(new IncomingHandler(this));

	/**
	 * Blink used on the state image while waiting: alpha 1.0 to 0.5 and back every 500 ms, with no
	 * end.
	 */
	private AlphaAnimation ani;

	private Button bt_notice;
	private Button bt_menu;
	private RadioGroup rg_state;
	private RadioButton rb_empty;
	private RadioButton rb_full;

	private ImageView iv_state;

	// Dialogs
	private DialogExit dl_exit;
	private DialogAgreement dl_agreement;
	private DialogPhoneNumber dl_phone_number;
	private DialogNetwork dl_network;
	private DialogGps dl_gps;
	private DialogConnectionFailure dl_connection_failure;
	private DialogLoginFailure dl_login_failure;
	private DialogLoginFailure2 dl_login_failure2;
	private DialogLoginRequiredInput dl_login_required_input;
	private DialogCall dl_call;
	private DialogCallAccept dl_call_accept;
	private DialogCallFailure dl_call_failure;
	private DialogCallCancel dl_call_cancel;
	private DialogNotice dl_notice;

	/**
	 * Sets up the screen, resolves the phone number, checks network and GPS, prepares location
	 * services, binds the service, starts TTS and checks the terms. The location client is only
	 * built here and is connected in onResume. Each check that fails posts a dialog message, and
	 * each later message dismisses whatever "dialog" fragment it finds before showing its own.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 세로모드 고정
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);

		policy = CalvaviaPolicy.getInstance();
		call = new CalvaviaCall();
		center = new CalvaviaCenter();
		initLayout();
		initSound();

		// 로그인 처리
		driver = CalvaviaDriver.getInstance();
		driver.setPhoneNumber(getDevicePhoneNumber());
		// Uses the same length rule as login(), so a number shorter than 10 characters keeps login
		// from being attempted.
		if (driver.getPhoneNumber() != null && driver.getPhoneNumber().length() >= 10) {
			gbPhoneNumber = true;
		} else {
			gbPhoneNumber = false;
		}

		// 네트웍 여부 체크
		checkNetworkService();

		// GPS 사용설정 체크
		checkGpsService();

		// LocationRequest, GoogleApiClient 생성해두고 onResume()에서 연결하기로 함
		createLocationRequest();
		createGoogleApiClient();

		// 서비스 바인드
		doBindService();

		// Text to Speech
		tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// Only an exact LANG_AVAILABLE result for Korean keeps the engine. Any other
				// result shuts it down, and speak and stop then skip it.
				if (status != TextToSpeech.ERROR) {
					if (tts.setLanguage(Locale.KOREAN) != TextToSpeech.LANG_AVAILABLE) {
						tts.shutdown();
						tts = null;
					}
				}
			}
		});

		// 약관 동의
		String agreement = loadAgreement();
		// cl_agreement stores the string "agreement". A missing file gives null here, so a first
		// launch shows the agreement dialog.
		if (agreement != null && agreement.equals("agreement")) {
			gbAgreement = true;
		} else {
			Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_AGREEMENT);
			dialogHandler.sendMessage(msg);
		}
	}

	@Override
	public void onResume() {
        // Starts from a state where worker threads were held by gbOnPause.
        Log.d("DEBUG", "onResume()");
		super.onResume();
		gbOnPause = false;

		// A non-null dl_network or dl_gps means that dialog was shown before, possibly sending the
		// user to a settings screen. It is dismissed and the check runs again, which posts the
		// dialog anew if the setting is still off.
		if (dl_network != null) {
			dl_network.dismiss();
			checkNetworkService();
		}

		// GPS 사용설정 체크
		if (dl_gps != null) {
			dl_gps.dismiss();
			checkGpsService();
		}

        // 위치서비스 연결. 연결상태에 따라 API Client 관련 콜백 메서드 호출됨 
		if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}

		// 백그라운드 호출건 팝업 띄우기
		if (gbBackgroundCall && call.id > 0) {
			gbBackgroundCall = false;

			long time = System.currentTimeMillis();
			// The response time is in seconds. With 20 s, a call stored 25000 ms ago gives 25000 >
			// 20000, so it is rejected with result 3; at 15000 ms the countdown dialog opens
			// instead.
			if (time - glBackgroundCallTime > policy.getResponseCallTime() * 1000) {
				// 백그라운드 호출건 타임아웃
				Log.e("DEBUG", "background call has timed out.");
				rejectCall(3);	// 타임아웃
			} else {
				// 호출건 카운트다운 시작
				Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_CALL);
				dialogHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onPause() {
		// Makes the countdown and GPS threads hold, and stops any spoken call text.
		gbOnPause = true;
		if (tts != null) tts.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clearing these flags ends the GPS recheck, location report and countdown loops at their
		// next check.
		gbCheckGps = false;
		gbLogin = false;
		gbCountDown = false;
		doUnbindService();
		stopLocationUpdate();
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) mGoogleApiClient.disconnect();
		mGoogleApiClient = null;
		if (locationManager != null) locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
		locationManager = null;
		// The sound pool is static, so it is released and nulled here so that the next initSound
		// builds a new one.
		if (Sound.soundPool != null) {
			Sound.stop();
			Sound.soundPool.release();
			Sound.soundPool = null;
		}
		if (tts != null) {
			tts.shutdown();
		}
		super.onDestroy();
	}

	/**
	 * Brings this app's task to the front when a call arrives while paused. If the screen is off,
	 * it takes a wake lock for the response time in milliseconds and adds window flags to turn the
	 * screen on over the keyguard.
	 */
	private void moveTaskToFront() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		Log.e("DEBUG", "pm.isScreenOn() = " + pm.isScreenOn());

		if (!pm.isScreenOn()) {
			WakeLockEx.acquire(getApplicationContext(), policy.getResponseCallTime() * 1000);

			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
										);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {		
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Scans recent tasks for the first one whose base intent belongs to this package. A
			// task id of -1 means that task is not running, so it is not moved.
			List<ActivityManager.RecentTaskInfo> recentTasks = activityManager.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
			ActivityManager.RecentTaskInfo recentTaskInfo = null;
			for (int i = 0; i < recentTasks.size(); i++) {
				if (recentTasks.get(i).baseIntent.getComponent().getPackageName().equals(getApplicationContext().getPackageName())) {
					recentTaskInfo = recentTasks.get(i);
					break;
				}
			}
			if (recentTaskInfo != null) {
				if (recentTaskInfo.id > -1) activityManager.moveTaskToFront(recentTaskInfo.persistentId, 0);
			}
		}
	}
	
	/**
	 * Returns the stored agreement string. It returns null when the file does not exist, and also
	 * after logging an IO or class error.
	 */
	private String loadAgreement() {
		String object = null;
		try {
			object = (String) FileManager.readObject(getApplicationContext(), Const.FILE_NAME_AGREEMENT);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		} catch (ClassNotFoundException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}

		return object;
	}

	/**
	 * Prefers a saved number of at least 10 characters. Otherwise it reads the SIM line number; if
	 * that is also null or too short it posts the phone number dialog and returns that value. Any
	 * exception is logged and the last value assigned is returned.
	 */
	private String getDevicePhoneNumber() {
		String phoneNumber = "";

		try {
			phoneNumber = loadPhoneNumber();
			if (phoneNumber == null || (phoneNumber != null && phoneNumber.length() < 10)) {
				TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				phoneNumber = tm.getLine1Number();
				if (phoneNumber == null || (phoneNumber != null && phoneNumber.length() < 10)) {
					Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_PHONE_NUMBER);
					dialogHandler.sendMessage(msg);
				} else {
					// +82 제거 후 0 붙여줌
					if (!phoneNumber.startsWith("01")) phoneNumber = "0" + phoneNumber.substring(3);
				}
			}
		} catch (Exception e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}

		return phoneNumber;
	}
	
	/**
	 * Same read pattern as loadAgreement: it returns null on a missing file or after a logged
	 * error.
	 */
	private String loadPhoneNumber() {
		String object = null;
		try {
			object = (String) FileManager.readObject(getApplicationContext(), Const.FILE_NAME_PHONE_NUMBER);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		} catch (ClassNotFoundException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}

		return object;
	}

	private void initLayout() {
		iv_state = (ImageView) findViewById(R.id.iv_main_login);
		rg_state = (RadioGroup) findViewById(R.id.bt_main_state);
		rb_empty = (RadioButton) findViewById(R.id.bt_main_state_empty);
		rb_full = (RadioButton) findViewById(R.id.bt_main_state_full);
		bt_notice = (Button) findViewById(R.id.bt_main_top_notice);
		bt_menu = (Button) findViewById(R.id.bt_main_top_menu);

		// The state group and top buttons stay hidden until a successful LOGINR makes them
		// visible.
		rg_state.setVisibility(View.GONE);
		bt_notice.setVisibility(View.GONE);
		bt_menu.setVisibility(View.GONE);

		bt_notice.setOnClickListener(this);
		bt_menu.setOnClickListener(this);
        // When state changes are disabled no listener is attached. The radio buttons then change
        // only through rg_state.check from server packets, and those code paths call setWorkState
        // themselves.
        if (!CalvaviaPolicy.DISABLE_CHANGE_STATE) {
            rg_state.setOnCheckedChangeListener(this);
        }

		ani = new AlphaAnimation(1.0f, 0.5f);
		ani.setRepeatCount(Animation.INFINITE);
		ani.setRepeatMode(Animation.REVERSE);	// REVERSE or RESTART
		ani.setDuration(500);
		// The listener keeps gbAnimation in step, so setWorkState starts the blink only when it is
		// not running and clears it only when it is.
		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				gbAnimation = true;				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				gbAnimation = false;
			}
		});
	}
	
	private void initSound() {
		// Loads the six clips once into a static two-stream pool. The ids are kept in Sound's
		// static fields for Sound.play, and the pool stays until onDestroy releases it.
		if (Sound.soundPool == null) {
			Sound.soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);	
			Sound.SOUND_CALL = Sound.soundPool.load(getApplicationContext(), R.raw.call, 1);
			Sound.SOUND_SUCCESS = Sound.soundPool.load(getApplicationContext(), R.raw.suc, 1);
			Sound.SOUND_FAIL = Sound.soundPool.load(getApplicationContext(), R.raw.fail, 1);
			Sound.SOUND_CANCEL = Sound.soundPool.load(getApplicationContext(), R.raw.cancel, 1);
			Sound.SOUND_SAFE = Sound.soundPool.load(getApplicationContext(), R.raw.safe, 1);
			Sound.SOUND_NOTICE = Sound.soundPool.load(getApplicationContext(), R.raw.notify, 1);
		}	
	}	


	/**
	 * On connect, the activity registers messengerCallback with MSG_C_REGISTER so that the service
	 * can reply. gbServiceConnected becomes true even if that send fails.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			messengerService = new Messenger(service);
			try {
				// 클라이언트 등록
				Message msg = Message.obtain(null, MessengerService.MSG_C_REGISTER);
				msg.replyTo = messengerCallback;
				messengerService.send(msg);
			} catch (RemoteException e) {
				// The service has crashed before we could even do anything with it
			}
			gbServiceConnected = true;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			gbServiceConnected = false;
			messengerService = null;
		}
	};

	void doBindService() {
		// BIND_AUTO_CREATE starts the service if needed. The result is kept so that
		// doUnbindService only unbinds a binding that was actually made.
		gbServiceBind = bindService(new Intent(getApplicationContext(), MessengerService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	void doUnbindService() {
		// Unregisters the callback only if a connection was received, then unbinds. Clearing
		// gbServiceBind makes a second call do nothing.
		if (gbServiceBind) {
			// If we have received the service, and hence registered with it, then now is the time to unregister
			if (messengerService != null) {
				try {
					// 클라이언트 등록 해제
					Message msg = Message.obtain(null, MessengerService.MSG_C_UNREGISTER);
					msg.replyTo = messengerCallback;
					messengerService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has crashed
				}
			}
			// Detach our existing connection
			unbindService(mConnection);
			gbServiceBind = false;
		}
	}

	/**
	 * Holds the activity weakly so that the service, which keeps the reply messenger, does not
	 * keep a destroyed activity alive. It was created on the activity's thread, so packets are
	 * handled there.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<ActivityMain> reference;

		public IncomingHandler(ActivityMain activity) {
			reference = new WeakReference<ActivityMain>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (reference != null) {
				ActivityMain activity = reference.get();
				if (activity == null) return;
				switch (msg.what) {
				case MessengerService.MSG_S_CONNECTION_FAILURE:
					// 로그인 안된 상태에서만 접속실패창을 띄운다.
					if (!activity.gbLogin) activity.showDialogConnectionFailure();
					break;

				// The service delivers each server packet as a ChannelBuffer in obj. Exceptions
				// are logged so that one bad packet is dropped without ending the handler.
				case MessengerService.MSG_C_SEND_DATA:
					try {
						ChannelBuffer buffer = (ChannelBuffer) msg.obj;
						activity.onMessageReceived(buffer);
					} catch (Exception e) {
						Log.e("DEBUG", Log.getStackTraceString(e));
					}
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		}
	};

	/**
	 * Maps dialog codes to show methods. Every message first dismisses the current "dialog"
	 * fragment, so a code with no case, such as DIALOG_CALL_SUCCESS, only dismisses.
	 */
	static class DialogHandler extends Handler {
		private final WeakReference<ActivityMain> reference;

		public static final int DIALOG_EXIT = -1;
		public static final int DIALOG_AGREEMENT = 2;
		public static final int DIALOG_PHONE_NUMBER = 3;
		public static final int DIALOG_NETWORK = 100;
		public static final int DIALOG_GPS = 200;
		public static final int DIALOG_CONNECTION_FAILURE = 300;
		public static final int DIALOG_LOGIN_FAILURE = 400;
		public static final int DIALOG_LOGIN_REQUIRED_INPUT = 500;

		public static final int DIALOG_CALL = 1000;
		public static final int DIALOG_CALL_ACCEPT = 1100;
		public static final int DIALOG_CALL_SUCCESS = 1200;
		public static final int DIALOG_CALL_FAILURE = 1300;
		public static final int DIALOG_CALL_CANCEL = 1500;

		public static final int DIALOG_NOTICE = 2000;

		public DialogHandler(ActivityMain activity) {
			reference = new WeakReference<ActivityMain>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (reference != null) {
				ActivityMain activity = reference.get();
				activity.dismissDialog();
				switch (msg.what) {
				case DIALOG_EXIT:
					activity.showDialogExit();								
					break;
				case DIALOG_AGREEMENT:
					activity.showDialogAgreement();
					break;

				case DIALOG_PHONE_NUMBER:
					activity.showDialogPhoneNumber();
					break;

				case DIALOG_NETWORK:
					activity.showDialogNetwork();
					break;
				case DIALOG_GPS:
					activity.showDialogGps();
					break;
				case DIALOG_CONNECTION_FAILURE:
					activity.showDialogConnectionFailure();
					break;

				case DIALOG_LOGIN_FAILURE:
					activity.showDialogLoginFailure();
					break;
				case DIALOG_LOGIN_REQUIRED_INPUT:
					activity.showDialogLoginRequiredInput();
					break;

				case DIALOG_CALL:
					activity.showDialogCall();
					break;					
				case DIALOG_CALL_ACCEPT:
					activity.showDialogCallAccept();
					break;
				case DIALOG_CALL_FAILURE:
					activity.showDialogCallFailure();
					break;
				case DIALOG_CALL_CANCEL:
					activity.showDialogCallCancel();
					break;

				case DIALOG_NOTICE:
					activity.showDialogNotice();
					break;

				default:
					break;
				}
			}
		}
	};

	/**
	 * Created with the activity, so it is ready when onCreate posts its first checks.
	 */
	private DialogHandler dialogHandler = new DialogHandler(this);

	/**
	 * Finds the shared "dialog" tag that every show call below uses and dismisses whichever dialog
	 * holds it.
	 */
	private void dismissDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");

        if (fragment != null) {
            DialogFragment df = (DialogFragment) fragment;
            df.dismiss();
        }
	}

	///////////////// DIALOG BEGIN   
	private void showDialogExit() {
		// Each dialog is created once and reused. The isAdded check keeps the same fragment from
		// being shown twice.
		if (dl_exit == null) dl_exit = 
				new DialogExit(cl_exit_yes);

		if (!dl_exit.isAdded()) dl_exit.show(getSupportFragmentManager(), "dialog");
	}
	private View.OnClickListener cl_exit_yes = new View.OnClickListener() {        
		public void onClick(View v) {
			// Sends LOG_OUT only when the driver may change state, then closes the screen with a
			// slide-out animation.
			if (!CalvaviaPolicy.DISABLE_CHANGE_STATE) logout();
			dl_exit.dismiss();
			overridePendingTransition(R.anim.zoom_enter, R.anim.slide_out_right);
			finish();
		}
	};

	public void showDialogAgreement() {
		if (dl_agreement == null) dl_agreement = 
				new DialogAgreement(cl_agreement);

		if (!dl_agreement.isAdded()) dl_agreement.show(getSupportFragmentManager(), "dialog");
	}		
	/**
	 * Persists the agreement so that onCreate skips the dialog on later launches. A failed write
	 * is only printed, and gbAgreement is still set for this session.
	 */
	private View.OnClickListener cl_agreement = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				FileManager.writeObject(getApplicationContext(), Const.FILE_NAME_AGREEMENT, "agreement");
			} catch (IOException e) {
				e.printStackTrace();
			}
			dl_agreement.dismiss();
			gbAgreement = true;
		}	
	};	

	public void showDialogPhoneNumber() {
		if (dl_phone_number == null) dl_phone_number = 
				new DialogPhoneNumber(dialogListener, false);

		if (!dl_phone_number.isAdded()) dl_phone_number.show(getSupportFragmentManager(), "dialog");
	}		
	private DialogEventListener dialogListener = new DialogEventListener() {
		@Override
		public void onOk() {
			// Only the flag is set here. login() still checks the length of
			// driver.getPhoneNumber() itself.
			gbPhoneNumber = true;
		}			
		@Override
		public void onCancel() {
		}
	};

	private void showDialogNetwork() {
		if (dl_network == null) dl_network = 
				new DialogNetwork(cl_network_ok);

		if (!dl_network.isAdded()) dl_network.show(getSupportFragmentManager(), "dialog");
	}		
	private View.OnClickListener cl_network_ok = new View.OnClickListener() {        
		public void onClick(View v) {
			// Opens the data roaming settings; on return, onResume rechecks the network because
			// dl_network is set.
			callDataRoamingSetting();
		}
	};	

	private void showDialogGps() {
		if (dl_gps == null) dl_gps = 
				new DialogGps(cl_gps_ok);

		if (!dl_gps.isAdded()) dl_gps.show(getSupportFragmentManager(), "dialog");
	}		
	private View.OnClickListener cl_gps_ok = new View.OnClickListener() {        
		public void onClick(View v) {
			// Opens the location source settings; on return, onResume rechecks GPS because dl_gps
			// is set.
			callLocationSourceSetting();
		}
	};	

	public void showDialogConnectionFailure() {
		if (dl_connection_failure == null) dl_connection_failure = 
				new DialogConnectionFailure(cl_connection_failure_ok);

		if (!dl_connection_failure.isAdded()) dl_connection_failure.show(getSupportFragmentManager(), "dialog");			
	}		
	private View.OnClickListener cl_connection_failure_ok = new View.OnClickListener() {        
		public void onClick(View v) {
			// A connection failure before login ends the activity.
			finish();
		}
	};	

	public void showDialogLoginFailure() {
		if (dl_login_failure == null) dl_login_failure = 
				new DialogLoginFailure(cl_login_failure_phone_number, cl_login_failure_exit);

		if (!dl_login_failure.isAdded()) dl_login_failure.show(getSupportFragmentManager(), "dialog");
	}		
	private View.OnClickListener cl_login_failure_phone_number = new View.OnClickListener() {        
		public void onClick(View v) {
			dl_login_failure.dismiss();
			// Goes through the handler so that the phone number dialog replaces the failure dialog
			// under the shared tag.
			Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_PHONE_NUMBER);
			dialogHandler.sendMessage(msg);
		}
	};	
	private View.OnClickListener cl_login_failure_exit = new View.OnClickListener() {        
		public void onClick(View v) {
			finish();
		}
	};	

	public void showDialogLoginRequiredInput() {
		if (dl_login_required_input == null) dl_login_required_input = 
				new DialogLoginRequiredInput(cl_login_required_input_ok);

		if (!dl_login_required_input.isAdded()) dl_login_required_input.show(getSupportFragmentManager(), "dialog");
	}		
	private View.OnClickListener cl_login_required_input_ok = new View.OnClickListener() {        
		public void onClick(View v) {
			dl_login_required_input.dismiss();
			// Opens ActivityInput for a first entry. Incoming packets are ignored until it
			// returns.
			showActivityInput(false);
		}
	};	

	public void showDialogLoginFailure2() {
		if (dl_login_failure2 == null) dl_login_failure2 = 
				new DialogLoginFailure2(cl_login_failure_exit2);

		if (!dl_login_failure2.isAdded()) dl_login_failure2.show(getSupportFragmentManager(), "dialog");			
	}		
	private View.OnClickListener cl_login_failure_exit2 = new View.OnClickListener() {        
		public void onClick(View v) {
			finish();
		}
	};	

	public void showDialogCall() {
		// A failure dialog left open from a previous call is closed before a new call is shown.
		if (dl_call_failure != null && dl_call_failure.isAdded()) dl_call_failure.dismiss();

		// The call message carries the distance in brackets. For "Main St [1.2km] note" the title
		// becomes "손님 위치까지 1.2km" and the content becomes "Main St\n\nnote". The character just
		// before '[' is dropped. If no character comes before '[', or '[' does not come before ']',
		// nothing is shown.
		int start = call.message.indexOf('[');
		int end = call.message.indexOf(']');
		// When the brackets do not match this rule, no sound, speech, dialog or countdown starts,
		// and call.id stays set.
		if (start > 0 && start < end) {
			Sound.play(Sound.SOUND_CALL, 1, 1, 1, 0, 1);
			speak();

			String title = "손님 위치까지 " + call.message.substring(start+1, end);
			String content = call.message.substring(0, start-1).trim() + "\n\n" + call.message.substring(end+1).trim();
			// An existing dialog only gets new text. The countdown starts only when the dialog was
			// not already added, so one countdown thread runs per showing.
			if (dl_call == null) dl_call = 
					new DialogCall(cl_call_reject, cl_call_accept, title, content, policy.getResponseCallTime());
			else
				dl_call.setCall(title, content);
			if (!dl_call.isAdded()) {
				dl_call.show(getSupportFragmentManager(), "dialog");
				countdownCall();
			}
		}
	}
	/**
	 * After a 500 ms delay on its own thread, speaks the place text before '[' without the
	 * character just before it. It needs start > 1, so a bracket at index 1 shows the dialog but
	 * says nothing; QUEUE_FLUSH drops earlier utterances.
	 */
	private void speak() {
		if (tts != null) {						
			new Thread(new Runnable() {
				@Override
				public void run() {
					int start = call.message.indexOf('[');
					if (start > 1) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}

						tts.speak(call.message.substring(0, start-1).trim(), TextToSpeech.QUEUE_FLUSH, null);
					}
				}
			}).start();
		}
	}
	/**
	 * With a response time of 15 s, the thread ticks once a second while the dialog is visible:
	 * the count goes from 15 to 0 over 15 ticks, each pushed to the label on the UI thread. Ticks
	 * made while the dialog is hidden do not count.
	 */
	private void countdownCall() {
		gbCountDown = true;

		gnCountdown = policy.getResponseCallTime();
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (dl_call != null && gbCountDown) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}

					if (dl_call.isVisible()) {
						if (gnCountdown > 0) {
							gnCountdown--;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dl_call.setCountdown(gnCountdown);
								}
							});
						} else {
							// At zero while paused, the loop keeps sleeping without rejecting, so
							// the timeout waits until the screen returns or gbCountDown is
							// cleared.
							if (!gbCountDown) break;

							if (!gbOnPause) {
								// The flag is cleared before the reject so that a click arriving
								// at the same moment sees the countdown as ended.
								gbCountDown = false;
								dl_call.dismiss();
								rejectCall(3);	// 타임아웃
								break;
							}
						}
					}
				}
			}
		}).start();
	}	

	/**
	 * Rejects with result 2, while a timeout sends 3. Both go out as the CALLACCEPT packet, and
	 * rejectCall then returns to the waiting state.
	 */
	private View.OnClickListener cl_call_reject = new View.OnClickListener() {        
		public void onClick(View v) {
			if (tts != null) tts.stop();
			gbCountDown = false;
			dl_call.dismiss();
			rejectCall(2);	// 배차거절
		}
	};

	/**
	 * Shows the waiting dialog through the handler, then sends CALLACCEPT with "1". CALLSUCCESS or
	 * CALLFAIL from the server closes the waiting dialog.
	 */
	private View.OnClickListener cl_call_accept = new View.OnClickListener() {        
		public void onClick(View v) {
			if (tts != null) tts.stop();
			gbCountDown = false;
			dl_call.dismiss();

			// 수락대기 팝업창 띄움
			Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_CALL_ACCEPT);
			dialogHandler.sendMessage(msg);
			acceptCall();
		}
	}; 

	private void showDialogCallAccept() {
		if (dl_call_accept == null) dl_call_accept = 
                new DialogCallAccept();

		if (!dl_call_accept.isAdded()) {
			dl_call_accept.show(getSupportFragmentManager(), "dialog");
			// The watcher is started only when the dialog is newly shown, so one watcher runs per
			// showing.
			callAcceptListener();
		}
	}
	/**
	 * Waits CALL_ACCEPT_MAX_WAIT_TIME one-second steps. If the accept dialog is still added after
	 * that, neither CALLSUCCESS nor CALLFAIL closed it, so the driver goes back to waiting and the
	 * failure dialog is shown.
	 */
	private void callAcceptListener() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i=0;i<Const.CALL_ACCEPT_MAX_WAIT_TIME;i++) {
					if (dl_call_accept == null) return;

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}

				if (dl_call_accept != null && dl_call_accept.isAdded()) {
					dl_call_accept.dismiss();
					setWorkState(Const.WORK_STATE_WAIT);

					final Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_CALL_FAILURE);
					dialogHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	private void showDialogCallFailure() {
		if (dl_call_failure == null) dl_call_failure = 
				new DialogCallFailure(cl_call_faliure_ok);

		if (!dl_call_failure.isAdded()) {
			dl_call_failure.show(getSupportFragmentManager(), "dialog");
			callFailureListener();
		}
	}
	private View.OnClickListener cl_call_faliure_ok = new View.OnClickListener() {        
		public void onClick(View v) {
			dl_call_failure.dismiss();
		}
	};
	/**
	 * Closes the failure dialog on its own after CALL_FAILURE_CLOSE_TIME one-second steps, unless
	 * the driver closed it first.
	 */
	private void callFailureListener() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i=0;i<Const.CALL_FAILURE_CLOSE_TIME;i++) {
					if (dl_call_failure == null) return;

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}

				if (dl_call_failure != null && dl_call_failure.isAdded()) {
					dl_call_failure.dismiss();
				}
			}
		}).start();
	}

	private void showDialogCallCancel() {
		// The cancel sound plays even when the dialog is already showing.
		Sound.play(Sound.SOUND_CANCEL, 1, 1, 1, 0, 1);

		if (dl_call_cancel == null) dl_call_cancel =  
				new DialogCallCancel(cl_call_cancel_ok);

		if (!dl_call_cancel.isAdded()) {
			dl_call_cancel.show(getSupportFragmentManager(), "dialog");
		}
	}
	private View.OnClickListener cl_call_cancel_ok = new View.OnClickListener() {        
		public void onClick(View v) {
			dl_call_cancel.dismiss();
		}
	};
	private View.OnClickListener cl_notice_ok = new View.OnClickListener() {        
		public void onClick(View v) {
			dl_notice.dismiss();
			// Closing one notice shows the next queued one, so notices appear one after another.
			if (list_notice.size() > 0) {
				Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_NOTICE);
				dialogHandler.sendMessage(msg);
			}
		}
	};
	
	private void showDialogNotice() {
		// Removes the head of the queue. An existing dialog is reused with the new text, and the
		// sound plays before it appears.
		if (list_notice.size() == 0) return;

		Sound.play(Sound.SOUND_NOTICE, 1, 1, 1, 0, 1);

		if (dl_notice == null) 
			dl_notice = new DialogNotice(cl_notice_ok, list_notice.remove(0));
		else
			dl_notice.setMessage(list_notice.remove(0));

		if (!dl_notice.isAdded()) dl_notice.show(getSupportFragmentManager(), "dialog");
	}		
	///////////////// DIALOG END

	private boolean checkNetworkService() {
		boolean rc = true;

		// Returns false and posts the network dialog when SystemEx reports no connection.
		if (!SystemEx.isOnline(getApplicationContext())) {
			rc = false;
			Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_NETWORK);
			dialogHandler.sendMessage(msg);
		}

		return rc;
	}	

	private void callDataRoamingSetting() {
		startActivity(new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS));
	}	

	/**
	 * Waits in one-second steps while paused, then runs one GPS check and ends. Clearing
	 * gbCheckGps ends the wait without a check.
	 */
	private void startGpsStopedEventListener() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (gbCheckGps) {
					if (gbOnPause) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					} else {
						checkGpsService();
						break;
					}
				}
			}
		}).start();
	}

	private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {	
		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
			// Only the stopped event is handled; other events are ignored.
			case GpsStatus.GPS_EVENT_STOPPED:
				gbCheckGps = true;
				startGpsStopedEventListener();
				break;
			default:
				break;
			}
		}
	};

	// addGpsStatusListener is refused above API 30; GNSS stopping does what GPS_EVENT_STOPPED did.
	private final GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
		@Override
		public void onStopped() {
			// Routes the GNSS stop into the same handler as the older GPS event, so both start the
			// same recheck.
			gpsStatusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
		}
	};

	/**
	 * Creates the manager on first use and registers the GNSS callback once per manager. onDestroy
	 * unregisters the callback and nulls the manager, so the next call registers again.
	 */
	private boolean isGpsService() {
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.registerGnssStatusCallback(gnssStatusCallback);
		}

		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}	

	private void checkGpsService() {
		if (!isGpsService()) {
			Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_GPS);
			dialogHandler.sendMessage(msg);
		}
	}

	private void callLocationSourceSetting() {
		startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	private void createLocationRequest() {
		// Built once: updates every 10000 ms, no faster than 5000 ms, at high accuracy.
		if (locationRequest == null) {
			locationRequest = new LocationRequest();
			locationRequest.setInterval(LOCATION_REQUEST_INTERVAL);
			locationRequest.setFastestInterval(LOCATION_REQUEST_INTERVAL / 2);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	    }
	}

	private void createGoogleApiClient() {
		// Built once from the application context with the location and places APIs. The callbacks
		// tie its connection to location updates.
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this.getApplicationContext())
					.addApi(LocationServices.API)
					.addApi(Places.GEO_DATA_API)
					.addConnectionCallbacks(connectionCallbacks)
					.addOnConnectionFailedListener(connectionFailedListener)
					.build();
		}
	}

	private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle bundle) {
			// Starts updates with this activity as the listener, then reads the last fix at once
			// so that login can start without waiting for the first update.
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, ActivityMain.this);
			updateLocation();
		}
		@Override
		public void onConnectionSuspended(int i) {
		}
	};

	private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {		
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			// Called when there was an error connecting the client to the service.
			if (!connectionResult.hasResolution()) {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), ActivityMain.this, 0);
				if (dialog != null) dialog.show();
			}
		}
	};	

	@Override
	public void onLocationChanged(Location location) {
		// The passed fix is not used; updateLocation reads the fused last location again.
		updateLocation();
	}

	private void stopLocationUpdate() {
		try {
			// Any exception, such as a client that is not connected, is ignored so that onDestroy
			// can go on.
			if (mGoogleApiClient != null) LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, ActivityMain.this);
		} catch (Exception e) {
		}
	}

	private Location getLocation() {
		Location lastKnownLocation = null;

		try {
			// Returns null when no fix is known or the client is rejected, after logging the
			// argument error.
			lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		} catch (IllegalArgumentException e) {
			Log.e("DEBUG", Log.getStackTraceString(e)); 
		}
		
		return lastKnownLocation;
	}

	/**
	 * Stores each non-null fix. login() is called only when the terms are agreed, a phone number
	 * is known, the service is connected and no login was tried yet.
	 */
	private void updateLocation() {
		Location location = getLocation();
		if (location != null) {
			last_location = location;

			if (gbAgreement) {
				if (gbPhoneNumber) {
					if (gbServiceConnected) {
						if (!gbTryLogin) {
							login();
						}
					}
				}
			}
		}
	}


	/**
	 * Records the state on the driver and updates the image on the UI thread, because worker
	 * threads also call it. WAIT clears the call and blinks; CALL and ALLOCATION stop the blink;
	 * FULL shows the running image. Every state except CALL sends a location, and a state not
	 * listed only updates the driver.
	 */
	private void setWorkState(int state) {
		driver.setWorkState(state);

		switch (state) {
		case Const.WORK_STATE_WAIT:
			// Clears the call result so that a later rejectCall is not blocked by an earlier
			// allocation.
			call.result = 0;
			driver.setCarState(Const.CAR_STATE_EMPTY);

			runOnUiThread(new Runnable() {
				public void run() {
					iv_state.setImageResource(R.drawable.iv_main_wait);
					if (!gbAnimation) iv_state.startAnimation(ani);
				}
			});

			// Resetting the id lets the CALL case accept the next call, because it ignores calls
			// while id is above zero.
			if (call != null) call.id = 0;
			sendLocation();
			break;

        case Const.WORK_STATE_CALL:
			driver.setCarState(Const.CAR_STATE_EMPTY);

			runOnUiThread(new Runnable() {
				public void run() {
					iv_state.setImageResource(R.drawable.iv_main_wait);
					if (gbAnimation) iv_state.clearAnimation();
				}
			});
			break;            

		case Const.WORK_STATE_ALLOCATION:
			driver.setCarState(Const.CAR_STATE_EMPTY);

			runOnUiThread(new Runnable() {
				public void run() {
					iv_state.setImageResource(R.drawable.iv_main_wait);
					if (gbAnimation) iv_state.clearAnimation();
				}
			});

			sendLocation();
			break;

		case Const.WORK_STATE_FULL:
			driver.setCarState(Const.CAR_STATE_FULL);

			runOnUiThread(new Runnable() {
				public void run() {
					iv_state.setImageResource(R.drawable.iv_main_run);
					if (gbAnimation) iv_state.clearAnimation();
				}
			});

			sendLocation();
			break;
		}
	}

	@Override
	public void onClick(View view) {
		// Both top buttons open child activities that receive the service messenger.
		switch (view.getId()) {
		case R.id.bt_main_top_notice:
			showActivityNotice();
			break;
		case R.id.bt_main_top_menu:
			showActivityMenu();
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Fires both for taps and for rg_state.check from server packets, since the listener is
		// attached only when state changes are allowed.
		if (group == rg_state) {
			switch (checkedId) {
			case R.id.bt_main_state_empty:
				setWorkState(Const.WORK_STATE_WAIT);
				break;
			case R.id.bt_main_state_full:
				setWorkState(Const.WORK_STATE_FULL);
				break;
			}
		}
	}

	/**
	 * True while ActivityInput is open. During that time incoming packets and location sends are
	 * dropped, and onActivityResult for that request clears it.
	 */
	private boolean messageExcept = false;

    /**
     * Packet.parse splits the buffer into string fields, and field 0 holds the short packet code.
     * Any parsing or index error is logged and the whole packet is dropped.
     */
    public void onMessageReceived(ChannelBuffer buffer) {
        if (messageExcept) return;

        try {
            ArrayList<String> list_data = Packet.parse(buffer);
            short code = Short.parseShort(list_data.get(0));
            switch (code) {
                // Field 3 is the driver id, and 0 means login failed. On success, field 10 gives
                // the response time in seconds, 11 the car number, 12 the center id, 15 the navi
                // state, 16 the car model and 17 to 22 any pending call.
                case Const.LOGINR:
                    driver.setId(Integer.parseInt(list_data.get(3)));
                    if (driver.getId() == 0) {
                        Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_LOGIN_FAILURE);
                        dialogHandler.sendMessage(msg);
                    } else {
                        gbLogin = true;

                        // 로그인 성공 후 처리루틴
                        iv_state.setImageResource(R.drawable.iv_main_wait);
                        rg_state.setVisibility(View.VISIBLE);
                        bt_notice.setVisibility(View.VISIBLE);
                        bt_menu.setVisibility(View.VISIBLE);

                        policy.setResponseCallTime(Integer.parseInt(list_data.get(10)));

                        // 기사 정보
                        driver.setCarNumber(Integer.parseInt(list_data.get(11)));

                        // 회사 정보
                        center.rid = Integer.parseInt(list_data.get(12));

                        String car_model = list_data.get(16);
Log.d("DEBUG", "car_model = " + car_model);						
                        // An empty car model sends the driver to ActivityInput. The location loop
                        // is not started here; it starts once that activity returns
                        // RESULT_CODE_LOGIN.
                        if (car_model.length() < 1) {
                            Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_LOGIN_REQUIRED_INPUT);
                            dialogHandler.sendMessage(msg);
                        } else {
                            call.id = Integer.parseInt(list_data.get(17));

                            // A pending call is stored and MYORDER is requested. The MYORDER case
                            // then resumes it in the matching screen.
                            if (call.id > 0) {
Log.d("DEBUG", "has call = " + call.id);
                                call.px = list_data.get(18);
                                call.py = list_data.get(19);
                                call.customerPhoneNumber = list_data.get(20);
                                call.customerVirtualNumber = list_data.get(21);
                                call.message = list_data.get(22);

                                getTodayCall();
                            } else {
                                // With no pending call, a driver who may change state starts in
                                // the waiting state.
                                if (!CalvaviaPolicy.DISABLE_CHANGE_STATE) setWorkState(Const.WORK_STATE_WAIT);
                            }

                            // 중계기 상태 초기화는 가장 나중에 처리
                            if (CalvaviaPolicy.DISABLE_CHANGE_STATE) {
                                // 상태값 변경 불가
                                rb_empty.setEnabled(false);
                                rb_full.setEnabled(false);

                                // 0 and 1 both mean waiting and 4 means carrying a passenger; any
                                // other value leaves the state as it was. The check on the radio
                                // only moves the button, since no listener is attached in this
                                // mode.
                                int navi_state = Integer.parseInt(list_data.get(15));
Log.d("DEBUG", "navi_state = " + navi_state);
                                if (navi_state == 0) {
                                    setWorkState(Const.WORK_STATE_WAIT);
                                } else if (navi_state == 1) {
                                    setWorkState(Const.WORK_STATE_WAIT);
                                } else if (navi_state == 4) {
                                    rg_state.check(R.id.bt_main_state_full);
                                    setWorkState(Const.WORK_STATE_FULL);
                                }
                            }

                            // 주기적으로 위치정보 업데이트
                            updateLocationToServer();
                        }
                    }
                    break;

                // Skipped when paused while SystemEx does not report the app in the background.
                case Const.CALLSUCCESS:
                    // 일시정지 중이고 앱이 백그라운드가 아니면 무시함
                    if (gbOnPause && !SystemEx.isApplicationInBackground(getApplicationContext())) break;

                    int cid = Integer.parseInt(list_data.get(3));
                    // A success for another call id is ignored. The state moves to ALLOCATION only
                    // from CALL, and here field 4 is stored as py and field 5 as px.
                    if (call.id == cid) {
                        // 배차 성공
                        if (driver.getWorkState() == Const.WORK_STATE_CALL) {
                            setWorkState(Const.WORK_STATE_ALLOCATION);

                            call.py = list_data.get(4);
                            call.px = list_data.get(5);
                            call.customerPhoneNumber = list_data.get(6);
                            call.customerVirtualNumber = list_data.get(7);

                            // Runs after the state change, so call.result becomes the allocation
                            // value and a later timeout reject does nothing.
                            successCall();
                        }

                        // 다이얼로그 진입 전에 사운드 재생
                        Sound.play(Sound.SOUND_SUCCESS, 1, 1, 1, 0, 1);

                        // Both call dialogs are closed directly, so the countdown and accept
                        // watcher find them gone. GetIn opens even if the state did not change.
                        if (dl_call != null && dl_call.isAdded()) dl_call.dismiss();
                        if (dl_call_accept != null && dl_call_accept.isAdded()) dl_call_accept.dismiss();

                        showActivityGetIn();
                    }
                    break;

                // Closes the waiting dialog, so the accept watcher finds it gone, then resets to
                // waiting and shows the failure dialog.
                case Const.CALLFAIL:
                    // 일시정지 중이고 앱이 백그라운드가 아니면 무시함
                    if (gbOnPause && !SystemEx.isApplicationInBackground(getApplicationContext())) break;

                    // 호출건 거부 또는 배차실패시 들어옴
                    if (dl_call_accept != null && dl_call_accept.isAdded()) dl_call_accept.dismiss();
                    setWorkState(Const.WORK_STATE_WAIT);

                    final Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_CALL_FAILURE);
                    dialogHandler.sendMessage(msg);
                    break;

                case Const.CENTERCANCEL:
                    // 일시정지 중이고 앱이 백그라운드가 아니면 무시함
                    if (gbOnPause && !SystemEx.isApplicationInBackground(getApplicationContext())) break;

                    // 호출건 취소
                    int cid_ = Integer.parseInt(list_data.get(3));
Log.d("DEBUG", "call cancel cid = " + cid_);					
                    // Only a cancel for the current call id opens the dialog and resets the state.
                    if (call.id == cid_) {
                        Message msg_cancel = dialogHandler.obtainMessage(DialogHandler.DIALOG_CALL_CANCEL);
                        dialogHandler.sendMessage(msg_cancel);

                        setWorkState(Const.WORK_STATE_WAIT);
                    }
                    break;

                case Const.CALL: 
                    // 이미 콜 처리된 상태면 무시함
                    if (call.id > 0) break;

                    // Field 3 is the call id, 4 the category and 5 the message, which
                    // showDialogCall parses for the bracketed distance.
                    call.id = Integer.parseInt(list_data.get(3));
                    call.category = Integer.parseInt(list_data.get(4));
                    call.message = list_data.get(5);

                    if (call.id > 0) {
                        // While paused, the popup is deferred to onResume, and moveTaskToFront
                        // brings the app forward. The stored time starts the response window.
                        if (gbOnPause) {
                            glBackgroundCallTime = System.currentTimeMillis();
                            gbBackgroundCall = true;

                            // 콜이 왔는데 백그라운드 상태면 activity를 강제적으로 끌어올림
                            moveTaskToFront();
                        } else {
                            // 호출건 카운트다운 시작
                            final Message msg_call = dialogHandler.obtainMessage(DialogHandler.DIALOG_CALL);
                            dialogHandler.sendMessage(msg_call);
                        }

                        setWorkState(Const.WORK_STATE_CALL);
                    } else {
                        // An id of zero or less goes to waiting, which also clears call.id.
                        setWorkState(Const.WORK_STATE_WAIT);
                    }
                    break;

                case Const.NOTIALARM:
                    // 일시정지 중이고 앱이 백그라운드가 아니면 무시함
                    if (gbOnPause && !SystemEx.isApplicationInBackground(getApplicationContext())) break;

                    // Empty notice text is not queued.
                    if (list_data.get(3) == null || list_data.get(3).length() <= 0) break;

                    synchronized (list_notice) {
                        list_notice.add(list_data.get(3));
                    }

                    // 공지사항 창이 열려 있지 않으면 띄움
                    if (dl_notice == null || (dl_notice != null && dl_notice.getDialog() == null) || (dl_notice != null && dl_notice.getDialog() != null && !dl_notice.getDialog().isShowing())) {
                        // The notice is shown now if no notice dialog exists, it has no Dialog
                        // yet, or it is not showing. Otherwise the text waits in the queue for
                        // cl_notice_ok.
                        Message notice_msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_NOTICE);
                        dialogHandler.sendMessage(notice_msg);
                    }
                    break;

                case Const.IONBANKE: 
                    if (gbOnPause && !SystemEx.isApplicationInBackground(getApplicationContext())) break;

                    // With state changes allowed, the check fires onCheckedChanged, which sets the
                    // state. Without that, the state is set directly below.
                    rg_state.check(R.id.bt_main_state_empty);
                    if (CalvaviaPolicy.DISABLE_CHANGE_STATE) {
                        setWorkState(Const.WORK_STATE_WAIT);
                    }
                    break;

                case Const.IONBANKR:
                    if (gbOnPause && !SystemEx.isApplicationInBackground(getApplicationContext())) break;

                    // Same as IONBANKE but to the full state.
                    rg_state.check(R.id.bt_main_state_full);
                    if (CalvaviaPolicy.DISABLE_CHANGE_STATE) {
                        setWorkState(Const.WORK_STATE_FULL);
                    }
                    break;

                case Const.MYORDER: 
                    // Ignored whenever paused, even if the app is in the background.
                    if (gbOnPause) break;

                    int call_count = Integer.parseInt(list_data.get(3));
                    if (call_count > 0) {
                        // Field 3 is a count and field 4 one record split on backticks: id, px,
                        // py, customer phone, virtual number, message and result. A record with
                        // fewer than 7 parts changes nothing.
                        String[] temp = list_data.get(4).split("`");

                        if (temp.length >= 7) {
                            call.id = Integer.parseInt(temp[0]);
                            call.px = temp[1];
                            call.py = temp[2];
                            call.customerPhoneNumber = temp[3];
                            call.customerVirtualNumber = temp[4];
                            call.message = temp[5];
                            call.result = Byte.parseByte(temp[6]);

                            // 탑승 상태면 처리
                            if (call.result == Const.CALL_RESULT_ALLOCATION) {
                                // An allocated call returns to the GetIn screen and a driving call
                                // to the GetOut screen; each break leaves the switch.
                                setWorkState(Const.WORK_STATE_ALLOCATION);
                                showActivityGetIn();
                                break;
                            }

                            // 하차 상태도 처리
                            if (call.result == Const.CALL_RESULT_DRIVE) {
                                setWorkState(Const.WORK_STATE_FULL);
                                showActivityGetOut();
                                break;
                            }

                            // Any other result goes to waiting, which clears the id and result
                            // just loaded.
                            setWorkState(Const.WORK_STATE_WAIT);
                        }
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
Log.e("DEBUG", Log.getStackTraceString(e));
        }
    }

    /** communication level **/
    private synchronized void login() {
        // The same length rule as onCreate. A short or missing number sends nothing and leaves
        // gbTryLogin unset, so a later fix can try again.
        if (!(driver.getPhoneNumber() != null && driver.getPhoneNumber().length() >= 10)) return;

        // gbLogin is cleared until LOGINR answers. Setting gbTryLogin blocks any further attempt
        // from updateLocation.
        gbLogin = false;
        gbTryLogin = true;
        try {
            Message msg = new Message();
            msg.what = MessengerService.MSG_C_SEND_DATA;
            msg.arg1 = Const.LOGINA;
            // Two payload fields, an empty string and "0". messengerService is not null here
            // because updateLocation waits for gbServiceConnected.
            msg.obj = Packet.makeData("", "0");
            messengerService.send(msg);
        } catch (RemoteException e) {
            Log.e("DEBUG", Log.getStackTraceString(e));
        }
    }

    /**
     * Sent from the exit dialog just before finish().
     */
    private synchronized void logout() {
        try {
            Message msg = new Message();
            msg.what = MessengerService.MSG_C_SEND_DATA;
            msg.arg1 = Const.LOG_OUT;
            msg.obj = Packet.makeData();
            messengerService.send(msg);
        } catch (RemoteException e) {
            Log.e("DEBUG", Log.getStackTraceString(e));
        }
    }

    /**
     * Reads the report interval once, when the thread starts, from the car state at that moment.
     * Each second the counter advances unless a countdown is running, and a send happens once it
     * reaches the interval; with 10, a report goes out about every 10 s.
     */
    private void updateLocationToServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int maxUpdateLocationTimes = policy.getUpdateLocationTermWithEmpty();
                if (driver.getCarState() == Const.CAR_STATE_FULL) maxUpdateLocationTimes = policy.getUpdateLocationTermWithFull();

                while (gbLogin) {
                    if (!gbCountDown) gnUpdateLocationTime++;

                    if (gnUpdateLocationTime >= maxUpdateLocationTimes) 
                        sendLocation();                    

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    private int gnUpdateLocationTime = 0;
    /**
     * Also checks the background call timeout, since the report timer keeps running while paused.
     * It resets the counter only when it actually sends, so after an early return the timer tries
     * again the next second.
     */
    private synchronized void sendLocation() {
        if (messageExcept) return;

        // 백그라운드 호출건 타임아웃 확인
        if (gbBackgroundCall && call.id > 0) {
            long time = System.currentTimeMillis();
            if (time - glBackgroundCallTime > policy.getResponseCallTime() * 1000) {
                // 백그라운드 호출건 타임아웃
                gbBackgroundCall = false;
                Log.e("DEBUG", "background call has timed out.");
                rejectCall(3);	// 타임아웃
                return;
            }
        }

        gnUpdateLocationTime = 0;

        try {
            Message msg = new Message();
            msg.what = MessengerService.MSG_C_SEND_DATA;
            // The packet code depends on whether the driver may change state; its payload comes
            // from Packet.makeData with no arguments.
            if (CalvaviaPolicy.DISABLE_CHANGE_STATE) msg.arg1 = Const.LOCAA2;
            else msg.arg1 = Const.LOCAA;
            msg.obj = Packet.makeData();
            messengerService.send(msg);
        } catch (RemoteException e) {
            Log.e("DEBUG", Log.getStackTraceString(e));
        }
    }

    /**
     * Sends the call id and "1" under CALLACCEPT; the server answers with CALLSUCCESS or CALLFAIL.
     */
    private void acceptCall() {
        try {
            Message msg = new Message();
            msg.what = MessengerService.MSG_C_SEND_DATA;
            msg.arg1 = Const.CALLACCEPT;
            msg.obj = Packet.makeData("" + call.id, "1");
            messengerService.send(msg);
        } catch (RemoteException e) {
            Log.e("DEBUG", Log.getStackTraceString(e));
        }
    }

    private void rejectCall(int result) {
        // Does nothing once the call is allocated, so a late timeout cannot undo a success.
        if (call.result == Const.CALL_RESULT_ALLOCATION) return;

        try {
            Message msg = new Message();
            msg.what = MessengerService.MSG_C_SEND_DATA;
            msg.arg1 = Const.CALLACCEPT;			
            msg.obj = Packet.makeData("" + call.id, "" + result);
            messengerService.send(msg);
        } catch (RemoteException e) {
            Log.e("DEBUG", Log.getStackTraceString(e));
        } finally {
            try {
                // Blocks the calling thread for one second after the send and then returns to
                // waiting. The finally block runs even if the send throws.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            // 콜 거절시, 응답타임아웃발생시 대기로 바꿔줌
            setWorkState(Const.WORK_STATE_WAIT);
        }
    }

    private void successCall() {
        // The result is set before sending, so rejectCall ignores this call from now on.
        call.result = Const.CALL_RESULT_ALLOCATION;
        try {
            Message msg = new Message();
            msg.what = MessengerService.MSG_C_SEND_DATA;
            msg.arg1 = Const.CALLSUCCESS2;
            msg.obj = Packet.makeData("1");
            messengerService.send(msg);
        } catch (RemoteException e) {
            Log.e("DEBUG", Log.getStackTraceString(e));
        }
    }

    /**
     * Asks for the driver's current order; the reply is handled in the MYORDER case.
     */
    private void getTodayCall() {
        try {
            Message msg = new Message();
            msg.what = MessengerService.MSG_C_SEND_DATA;
            msg.arg1 = Const.MYORDER;
            msg.obj = Packet.makeData();
            messengerService.send(msg);
        } catch (RemoteException e) {
            Log.e("DEBUG", Log.getStackTraceString(e));
        }
    }

    /**
     * Reports boarding with the call id and moves to the full state, even if the send fails.
     */
    private void getInCustomer() {
        try {
            Message msg = new Message();
            msg.what = MessengerService.MSG_C_SEND_DATA;
            msg.arg1 = Const.CALLRUN;
            msg.obj = Packet.makeData("" + call.id);
            messengerService.send(msg);
        } catch (RemoteException e) {
            Log.e("DEBUG", Log.getStackTraceString(e));
        } finally {
            setWorkState(Const.WORK_STATE_FULL);
        }
    }

    /**
     * Clears the result first, then reports the end of the call with its id and six zero fields,
     * and returns to waiting.
     */
    private void getOutCustomer() {
        call.result = 0;
        try {
            Message msg = new Message();
            msg.what = MessengerService.MSG_C_SEND_DATA;
            msg.arg1 = Const.CALLDONE;
            msg.obj = Packet.makeData("" + call.id, "0", "0", "0", "0", "0", "0");
            messengerService.send(msg);
        } catch (RemoteException e) {
            Log.e("DEBUG", Log.getStackTraceString(e));
        } finally {
            setWorkState(Const.WORK_STATE_WAIT);
        }
    }

    /** communication level **/




	///////// Activities BEGIN    
	private void showActivityGetIn() {
		// Stops the countdown thread before leaving, so the call dialog cannot time out and reject
		// during GetIn.
		gnCountdown = 0;
		gbCountDown = false;

		Intent intent = new Intent(this, ActivityGetIn.class);
		intent.putExtra("requestCode", Const.REQUEST_CODE_GET_IN);
		intent.putExtra("call", call);
		// Child screens get the current call and the service messenger so that they can talk to
		// the same service.
		intent.putExtra("messenger", messengerService);
		startActivityForResult(intent, Const.REQUEST_CODE_GET_IN);
		overridePendingTransition(R.anim.slide_in_right, R.anim.zoom_exit);
	}	

	private void showActivityGetOut() {
		Intent intent = new Intent(this, ActivityGetOut.class);
		intent.putExtra("requestCode", Const.REQUEST_CODE_GET_OUT);
		intent.putExtra("call", call);
		intent.putExtra("messenger", messengerService);
		startActivityForResult(intent, Const.REQUEST_CODE_GET_OUT);
		overridePendingTransition(R.anim.slide_in_right, R.anim.zoom_exit);
	}		

	private void showActivityMenu() {
		Intent intent = new Intent(this, ActivityMenu.class);
		intent.putExtra("messenger", messengerService);
		startActivityForResult(intent, Const.REQUEST_CODE_MENU);
		overridePendingTransition(R.anim.slide_in_right, R.anim.zoom_exit);
	}

	private void showActivityNotice() {
		Intent intent = new Intent(this, ActivityNotice.class);
		intent.putExtra("messenger", messengerService);
		startActivityForResult(intent, Const.REQUEST_CODE_NOTICE);
		overridePendingTransition(R.anim.slide_in_right, R.anim.zoom_exit);
	}		

	private void showActivityInput(boolean edit) {
		// Incoming packets and location sends stay off until this request returns, whatever its
		// result.
		messageExcept = true;

		Intent intent = new Intent(this, ActivityInput.class);
		intent.putExtra("edit", edit);
		intent.putExtra("messenger", messengerService);
		startActivityForResult(intent, Const.REQUEST_CODE_INPUT);
		overridePendingTransition(R.anim.slide_in_right, R.anim.zoom_exit);
	}		

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes child results. GetIn completion reports boarding and opens GetOut, GetOut
		// completion reports the drop-off, and RESULT_CODE_FINISH from any child closes this
		// screen.
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == Const.REQUEST_CODE_GET_IN) {
			if (resultCode == Const.RESULT_CODE_FINISH) {
				finish();
			} else if (resultCode == Const.RESULT_CODE_GET_IN_COMPLETED) {
				// SetGetInMent and to GetOut Activity
				getInCustomer();
				showActivityGetOut();
			} else if (resultCode == Const.RESULT_CODE_GET_IN_SYNCHRONIZED) {
				// To GetOut Activity 
				showActivityGetOut();
			} else if (resultCode == Const.RESULT_CODE_CALL_CANCEL) {
				// To Main Activity
				setWorkState(Const.WORK_STATE_WAIT);
			}
		} else if (requestCode == Const.REQUEST_CODE_GET_OUT) {
			if (resultCode == Const.RESULT_CODE_FINISH) {
				finish();
			} else if (resultCode == Const.RESULT_CODE_CALL_COMPLETED) {
				getOutCustomer();			
			}
		} else if (requestCode == Const.REQUEST_CODE_MENU) {
			if (resultCode == Const.RESULT_CODE_FINISH) {
				finish();
			} else if (resultCode == Const.RESULT_CODE_LOGIN) {
				// Sets only the phone flag; login still waits for the next location fix.
				gbPhoneNumber = true;
			}
		} else if (requestCode == Const.REQUEST_CODE_NOTICE) {
			if (resultCode == Const.RESULT_CODE_FINISH) {
				finish();
			}
		} else if (requestCode == Const.REQUEST_CODE_INPUT) {
			if (resultCode == Const.RESULT_CODE_FINISH) {
				finish();
			} else if (resultCode == Const.RESULT_CODE_LOGIN) {
				// 정보를 수정하고 돌아오면 대기 상태로 변경
				setWorkState(Const.WORK_STATE_WAIT);
				
				// 중계기 정보가 수정되서 돌아왔으므로 다시 주기적으로 위치정보 업데이트
				updateLocationToServer();
			}

			// Runs for every result of this request, including finish, so packet handling turns
			// back on.
			messageExcept = false;
		}
	}
	///////// Activities END

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and asks for confirmation through the exit dialog instead of
		// closing; other keys go to the default handling.
		boolean rc = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_EXIT);
				dialogHandler.sendMessage(msg);
			}
			rc = true;
			break;
		default:
			rc = super.onKeyDown(keyCode,  event);
			break;
		}

		return rc;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// After the state is saved, the fragment manager is marked as not saved, so dialogs shown
		// later from packets do not hit the saved-state check.
		super.onSaveInstanceState(outState);  

        invokeFragmentManagerNoteStateNotSaved();
	}

    /**
     * Walks up the superclasses to the one named "Activity", reads its private mFragments field
     * and reflectively calls noteStateNotSaved on that object. Any failure, such as a missing
     * field, is logged and ignored, and nothing runs below Honeycomb.
     */
    private void invokeFragmentManagerNoteStateNotSaved() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Class cls = getClass();
                do {
                    cls = cls.getSuperclass();
                } while (!"Activity".equals(cls.getSimpleName()));
                Field fragmentMgrField = cls.getDeclaredField("mFragments");
                fragmentMgrField.setAccessible(true);

                Object fragmentMgr = fragmentMgrField.get(this);
                cls = fragmentMgr.getClass();

                Method noteStateNotSavedMethod = cls.getDeclaredMethod("noteStateNotSaved",
                        new Class[] {});
                noteStateNotSavedMethod.invoke(fragmentMgr, new Object[] {});

                Log.d("DEBUG", getClass().getName() + " : " + "Successful call for noteStateNotSaved!!!");
            } catch (Exception ex) {
                Log.e("DEBUG", "Exception on worka FM.noteStateNotSaved", ex);
            }
        }
    }
}
