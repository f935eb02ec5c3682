/*
 * Runs the screen where a driver enters a name, car model, car colour and a face photo, and sends
 * them through a bound MessengerService. onCreate binds the service, and onServiceConnected
 * registers messengerCallback as the reply target. In edit mode it then requests the stored driver
 * data. Replies reach onMessageReceived through IncomingHandler, which reassembles bodies split
 * over several messages before parseDriverInfo fills the fields. The OK button validates the
 * input, then sends the text fields followed by the picture bytes; a success reply closes the
 * screen with the login result code. The photo comes from the camera or the album, then a crop
 * activity, and is kept as JPEG bytes in picture.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class ActivityInput extends FragmentActivity implements OnClickListener {
	/**
	 * True between onPause and onResume. IncomingHandler drops every service message while it is
	 * set, so replies that arrive while paused are lost rather than queued.
	 */
	private boolean gbOnPause = false;
	private boolean edit = false;
	private ImageView iv_picture;
	private EditText et_name, et_model, et_color;
	private TextView tv_company, tv_phone, tv_id, tv_car_number;
	private Button bt_close, bt_ok;
	/**
	 * JPEG bytes of the face photo, taken either from the crop result or from the server reply.
	 * checkInput rejects anything shorter than 1024 bytes.
	 */
	private byte[] picture = null;

	// Messenger
	Messenger messengerService = null;
	/**
	 * Handed to the service as replyTo on register and unregister. Its handler holds the activity
	 * only weakly.
	 */
	final Messenger messengerCallback = new Messenger(new IncomingHandler(this));
	/**
	 * Holds what bindService returned, and decides whether doUnbindService has anything to undo.
	 */
	boolean gbServiceBind;
	boolean gbServiceConnected;

	// Dialog
	private DialogConnectionFailure dl_connection_failure;
	private DialogExit dl_exit;
	private DialogPictureSelect dl_picture_select;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_input);

		// 이곳에서 모든 뷰들을 여기 부근에서 초기화 해야합니다.
		iv_picture = (ImageView) findViewById(R.id.iv_input_picture);
		iv_picture.setOnClickListener(this);

		et_name = (EditText) findViewById(R.id.et_input_name);
		et_model = (EditText) findViewById(R.id.et_input_car_model);
		et_color = (EditText) findViewById(R.id.et_input_car_color);
		et_name.requestFocus();
		et_name.setHint(getString(R.string.hint_name));
		et_model.setHint(getString(R.string.hint_model));
		et_color.setHint(getString(R.string.hint_color));

		// Each of the three listeners returns false, so the keyboard's default action (such as
		// moving to the next field) still runs.
		et_name.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});

		et_model.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});

		et_color.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});

		// 드라이버 정보 표현 부근
		CalvaviaDriver driver = CalvaviaDriver.getInstance();

		tv_company = (TextView) findViewById(R.id.tv_input_company);
		tv_phone = (TextView) findViewById(R.id.tv_input_phone);
		tv_id = (TextView) findViewById(R.id.tv_input_id);
		tv_car_number = (TextView) findViewById(R.id.tv_input_car_number);

		tv_company.setText(getString(R.string.brand));
		tv_phone.setText(driver.getPhoneNumber());
		tv_id.setText(driver.getId() + "");
		tv_car_number.setText(driver.getCarNumber() + "");

		bt_close = (Button) findViewById(R.id.bt_input_close);
		bt_close.setOnClickListener(this);
		bt_ok = (Button) findViewById(R.id.bt_input_ok);
		bt_ok.setOnClickListener(this);

		// The connection callback is delivered on the main thread only after onCreate returns, so
		// edit below is already set when onServiceConnected reads it.
		doBindService();

		// The launching intent must carry extras, because getExtras() is dereferenced directly. A
		// missing "edit" key reads as false.
		edit = getIntent().getExtras().getBoolean("edit");
	}

	public void onResume() {
		gbOnPause = false;
		super.onResume();
	}

	public void onPause() {
		gbOnPause = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		doUnbindService();
		super.onDestroy();
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure, which shows a toast and
	 * moves the focus there. The name needs at least 2 characters, and the model and colour need
	 * at least 1. For example, an 800-byte picture fails the last check, which also opens the
	 * photo picker. Returns true only when every check passes.
	 */
	private boolean checkInput() {
		boolean rv = false;

		if (et_name.getText().length() < 2) {
			Toast.makeText(ActivityInput.this, "이름을 입력해 주세요", Toast.LENGTH_SHORT).show();
			et_name.requestFocus();
		} else if (et_model.getText().length() < 1) {
			Toast.makeText(ActivityInput.this, "차량의 모델명을 입력해 주세요", Toast.LENGTH_SHORT).show();
			et_model.requestFocus();
		} else if (et_color.getText().length() < 1) {
			Toast.makeText(ActivityInput.this, "차량의 색상을 입력해 주세요", Toast.LENGTH_SHORT).show();
			et_color.requestFocus();
		} else if (picture == null || picture.length < 1024) {
			Toast.makeText(ActivityInput.this, "얼굴을 식별할 수 있는 사진을 추가해 주세요", Toast.LENGTH_SHORT).show();
			Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_PICTURE_SELECT);
			dialogHandler.sendMessage(msg);
		} else
			rv = true;

		return rv;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_input_picture:
			Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_PICTURE_SELECT);
			dialogHandler.sendMessage(msg);

			break;

		case R.id.bt_input_ok:
			// The info packet is sent before the picture bytes. Both go to the same Messenger, so
			// the service receives them in that order.
			if (checkInput() == true) {
				inputDriverInfo();
				inputDriverPicture();
			}

			break;

		case R.id.bt_input_close:
			// In edit mode closing needs no confirmation. On first registration the exit dialog
			// asks first, and the back key follows the same rule.
			if (edit == true)
				finish();
			else {
				Message msg1 = dialogHandler.obtainMessage(DialogHandler.DIALOG_EXIT);
				dialogHandler.sendMessage(msg1);
			}

			break;

		default:
			break;
		}
	}

	// Service
	void doBindService() {
		gbServiceBind = bindService(new Intent(getApplicationContext(), MessengerService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unregisters the callback before unbinding so the service stops replying to it. A
	 * RemoteException means the service is already gone, so unbinding still proceeds.
	 */
	void doUnbindService() {
		if (gbServiceBind) {
			if (messengerService != null) {
				try {
					// 2: unregister this client
					Message msg = Message.obtain(null, MessengerService.MSG_C_UNREGISTER);
					msg.replyTo = messengerCallback;
					messengerService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}

			unbindService(mConnection);
			gbServiceBind = false;
		}
	}

	/**
	 * Registration must happen before any request, because replies are routed to the replyTo
	 * messenger. That is why outputDriverInfo is sent only after the register message.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			messengerService = new Messenger(service);

			try {
				// 1: register this client
				Message msg = Message.obtain(null, MessengerService.MSG_C_REGISTER);
				msg.replyTo = messengerCallback;
				messengerService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do
				// anything with it
			}

			gbServiceConnected = true;

			if (edit == true)
				outputDriverInfo();
		}

		// Clearing messengerService makes doUnbindService skip the unregister message for a dead
		// service.
		public void onServiceDisconnected(ComponentName className) {
			gbServiceConnected = false;
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			messengerService = null;
		}
	};

	// Handler
	static class DialogHandler extends Handler {
		/**
		 * Used as msg.what values. Any other value is ignored.
		 */
		public static final int DIALOG_PICTURE_SELECT = 100;
		public static final int DIALOG_EXIT = -1;
		private final WeakReference<ActivityInput> reference;

		public DialogHandler(ActivityInput activity) {
			reference = new WeakReference<ActivityInput>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (reference != null) {
				ActivityInput activity = reference.get();

				switch (msg.what) {
				case DIALOG_PICTURE_SELECT:
					activity.showDialogPictureSelect();
					break;

				case DIALOG_EXIT:
					activity.showDialogExit();
					break;
				}
			}
		}
	}

	private DialogHandler dialogHandler = new DialogHandler(this);

	/**
	 * MSG_C_SEND_DATA carries a ChannelBuffer in msg.obj, which is handed to onMessageReceived;
	 * exceptions from parsing are logged, not thrown. Unknown codes fall through to the default
	 * Handler behaviour.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<ActivityInput> reference;

		public IncomingHandler(ActivityInput activity) {
			reference = new WeakReference<ActivityInput>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (reference != null) {
				ActivityInput activity = reference.get();

				if (activity != null && !activity.gbOnPause) {
					switch (msg.what) {
					case MessengerService.MSG_C_SEND_DATA:
						try {
							ChannelBuffer buffer = (ChannelBuffer) msg.obj;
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
		}
	}

	/**
	 * Creates the dialog once and reuses it. The isAdded check keeps a second failure message from
	 * stacking another copy.
	 */
	public void showDialogConnectionFailure() {
		if (dl_connection_failure == null)
			dl_connection_failure = new DialogConnectionFailure(cl_connection_failure_ok);

		if (!dl_connection_failure.isAdded())
			dl_connection_failure.show(getSupportFragmentManager(), "connection_failure");
	}

	/**
	 * Reports RESULT_CODE_FINISH to the caller, reusing the launching intent as the result data.
	 */
	private OnClickListener cl_connection_failure_ok = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = getIntent();
			setResult(Const.RESULT_CODE_FINISH, intent);
			overridePendingTransition(R.anim.zoom_enter, R.anim.slide_out_right);
			finish();
		}
	};

	private void showDialogExit() {
		if (dl_exit == null)
			dl_exit = new DialogExit(cl_exit_yes);

		if (!dl_exit.isAdded())
			dl_exit.show(getSupportFragmentManager(), "exit");
	}

	private OnClickListener cl_exit_yes = new OnClickListener() {
		public void onClick(View v) {
			dl_exit.dismiss();
			Intent intent = getIntent();
			setResult(Const.RESULT_CODE_FINISH, intent);
			finish();
		}
	};

	/**
	 * Like the other dialogs, it is created lazily, and its two buttons lead to openCamera or
	 * openAlbum after dismissing it.
	 */
	public void showDialogPictureSelect() {
		if (dl_picture_select == null)
			dl_picture_select = new DialogPictureSelect(cl_camera, cl_album);

		if (!dl_picture_select.isAdded())
			dl_picture_select.show(getSupportFragmentManager(), "picture_select");
	}

	private OnClickListener cl_camera = new OnClickListener() {
		@Override
		public void onClick(View v) {
			dl_picture_select.dismiss();
			openCamera();
		}
	};

	private OnClickListener cl_album = new OnClickListener() {
		@Override
		public void onClick(View v) {
			dl_picture_select.dismiss();
			openAlbum();
		}
	};

	/**
	 * Filled by parseDriverInfo on a worker path and read inside the UI runnable it posts.
	 */
	private String driver_name;
	private String car_model;
	private String car_color;
	/**
	 * Reassembly state: wait is true while a driver-info body is incomplete, bodySize is the
	 * length announced in the header, and list_buffer holds copies of the chunks received so far.
	 */
	private boolean wait = false;
	private int bodySize = 0;
	private ArrayList<ChannelBuffer> list_buffer = new ArrayList<ChannelBuffer>();

	/**
	 * The first message carries a 2-byte code and a 4-byte body size. While wait is set, later
	 * messages are treated as raw continuation with no header. For example, with bodySize 5000,
	 * chunks of 1400, 2000 and 1600 readable bytes give totals of 1400, 3400 and 5000. The third
	 * reaches bodySize, so all three are merged into one 5000-byte buffer and parsed.
	 */
	public synchronized void onMessageReceived(ChannelBuffer buffer) {
		try {
			if (wait == true) {
				int len = 0;

				for (ChannelBuffer b : list_buffer)
					len += b.readableBytes();

				if (buffer.readableBytes() + len >= bodySize) {
					Log.d("DEBUG", "completed! len = " + (buffer.readableBytes() + len) + "/" + bodySize);
					// The merged buffer is sized to every byte received, so any bytes past
					// bodySize are kept. parseDriverInfo reads only what it needs.
					ChannelBuffer merge_buffer = ChannelBuffers.buffer(buffer.readableBytes() + len);

					for (ChannelBuffer b : list_buffer)
						merge_buffer.writeBytes(b);

					merge_buffer.writeBytes(buffer);
					parseDriverInfo(merge_buffer);
					wait = false;
					bodySize = 0;
				} else {
					Log.d("DEBUG", "need more! len = " + (buffer.readableBytes() + len) + "/" + bodySize);
					// A copy of the readable bytes is stored so the chunk can be replayed when the
					// body completes.
					list_buffer.add(buffer.copy());
				}

				return;
			}

			short code = buffer.readShort();
			Log.d("DEBUG", getClass().getName() + ".code = " + code);

			switch (code) {
			case Const.S_OUTPUT_DRIVER_INFO:
				bodySize = buffer.readInt();

				// A zero size means the server has no stored data, so the fields stay empty.
				if (bodySize == 0) {
					Log.d("DEBUG", "No driver information.");
					break;
				}

				Log.d("DEBUG", "buffer.readableBytes() / bodySize = " + buffer.readableBytes() + "/" + bodySize);

				if (bodySize <= buffer.readableBytes()) {
					parseDriverInfo(buffer);
				} else {
					// Clears chunks left from an earlier transfer before starting a new one.
					list_buffer.clear();
					wait = true;
					list_buffer.add(buffer.copy());
				}
				break;

			case Const.S_INPUT_DRIVER_INFO:
				bodySize = buffer.readInt();
				Log.d("DEBUG", "buffer.readableBytes() / bodySize = " + buffer.readableBytes() + "/" + bodySize);

				// The result byte is read only when the whole announced body is present. A value
				// of 1 means the registration was accepted, and any other value shows the failure
				// toast.
				if (bodySize <= buffer.readableBytes()) {
					byte result = buffer.readByte();
					Log.d("DEBUG", "result = " + result);

					if (result == 1) {
						Intent intent = getIntent();
						setResult(Const.RESULT_CODE_LOGIN, intent);
						finish();
					} else {
						Toast.makeText(ActivityInput.this, "등록에 실패 하였습니다", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		} catch (Exception e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}

	/**
	 * Body layout: three text fields, each a 1-byte length followed by that many bytes in the
	 * KSC5601 charset (name, model, colour), then a 4-byte picture length and the picture bytes.
	 * The length bytes are signed, so only lengths 1 to 127 read text. Zero or a negative length
	 * reads nothing and leaves the field as it was.
	 */
	private void parseDriverInfo(ChannelBuffer buffer) throws Exception {
		byte name_size = buffer.readByte();

		if (name_size > 0) {
			byte name[] = new byte[name_size];
			buffer.readBytes(name);
			driver_name = new String(name, "KSC5601");
			Log.d("DEBUG", "driver_name = " + driver_name);
		}

		byte model_size = buffer.readByte();

		if (model_size > 0) {
			byte model[] = new byte[model_size];
			buffer.readBytes(model);
			car_model = new String(model, "KSC5601");
			Log.d("DEBUG", "car_model = " + car_model);
		}

		byte color_size = buffer.readByte();

		if (color_size > 0) {
			byte color[] = new byte[color_size];
			buffer.readBytes(color);
			car_color = new String(color, "KSC5601");
			Log.d("DEBUG", "car_color = " + car_color);
		}

		int picture_size = buffer.readInt();
		Log.d("DEBUG", "buffer.readableBytes() / picture_size = " + buffer.readableBytes() + "/" + picture_size);

		// The fields and image are filled only when the whole picture is present. If the picture
		// is missing, the parsed text is kept in the fields but not shown.
		if (picture_size > 0 && buffer.readableBytes() >= picture_size) {
			picture = new byte[picture_size];
			buffer.readBytes(picture);
			Log.d("DEBUG", "picture.length = " + picture.length);

			// runOnUiThread runs the block at once when already on the UI thread, and otherwise
			// posts it.
			runOnUiThread(new Runnable() {
				public void run() {
					if (driver_name != null && driver_name.length() > 0)
						ActivityInput.this.et_name.setText(driver_name);

					if (car_model != null && car_model.length() > 0)
						ActivityInput.this.et_model.setText(car_model);

					if (car_color != null && car_color.length() > 0)
						ActivityInput.this.et_color.setText(car_color);

					Bitmap bitmap = byteArrayToBitmap(picture);
					Log.d("DEBUG", "bitmap = " + bitmap);

					if (bitmap != null) {
						ActivityInput.this.iv_picture.setImageBitmap(bitmap);
					}

					bt_ok.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Sends the three texts plus the picture length as decimal text (a 5120-byte photo becomes
	 * "5120"), announcing the size of the binary that inputDriverPicture sends next. picture is
	 * non-null here because checkInput passed.
	 */
	private void inputDriverInfo() {
		try {
			Message msg = new Message();
			msg.what = MessengerService.MSG_C_SEND_DATA;
			msg.arg1 = Const.C_INPUT_DRIVER_INFO;
			msg.obj = Packet.makeData(et_name.getText().toString(), et_model.getText().toString(), et_color.getText().toString(), picture.length + "");
			messengerService.send(msg);
		} catch (Exception e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}

	/**
	 * The raw JPEG bytes travel as the message object under the binary-send code, with no arg1
	 * command.
	 */
	private void inputDriverPicture() {
		try {
			Message msg = new Message();
			msg.what = MessengerService.MSG_C_SEND_BIN_DATA;
			msg.obj = picture;
			messengerService.send(msg);
		} catch (Exception e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}

	/**
	 * Sends a request with no fields. The reply comes back as S_OUTPUT_DRIVER_INFO in
	 * onMessageReceived.
	 */
	private void outputDriverInfo() {
		try {
			Message msg = new Message();
			msg.what = MessengerService.MSG_C_SEND_DATA;
			msg.arg1 = Const.C_OUTPUT_DRIVER_INFO;
			msg.obj = Packet.makeData();
			messengerService.send(msg);
		} catch (RemoteException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}

	/**
	 * Points to the camera's output file or to the album item the user picked, and is the input
	 * for cropImage.
	 */
	private Uri imageUri;

	/**
	 * The timestamp in the file name gives each capture a fresh file in the external storage root.
	 * If no camera app exists, nothing happens.
	 */
	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

		try {
			startActivityForResult(intent, Const.REQUEST_PICK_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
		}
	}

	private void openAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(MediaStore.Images.Media.CONTENT_TYPE);

		try {
			startActivityForResult(intent, Const.REQUEST_PICK_FROM_ALBUM);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Asks for a square 120 by 120 crop. With return-data set, the crop comes back as a Bitmap in
	 * the result extras under "data" instead of a file.
	 */
	private void cropImage() {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(imageUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 120);
		intent.putExtra("outputY", 120);
		intent.putExtra("return-data", true);

		try {
			startActivityForResult(intent, Const.REQUEST_PICK_FROM_CROP);
		} catch (ActivityNotFoundException e) {
		}
	}

	private void saveImage(Bitmap bitmap, String filePath) {
		File copyFile = new File(filePath);

		try {
			copyFile.createNewFile();
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(copyFile));
			bitmap.compress(CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Quality 100 keeps the maximum JPEG quality. The resulting length is what checkInput compares
	 * against 1024.
	 */
	private byte[] bitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		bitmap.compress(CompressFormat.JPEG, 100, blob);

		return blob.toByteArray();
	}

	/**
	 * decodeByteArray returns null when the bytes are not a decodable image, and the caller in
	 * parseDriverInfo checks for that.
	 */
	private Bitmap byteArrayToBitmap(byte[] byteArray) {
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
	}

	/**
	 * Results are chained: a camera or album result starts the crop, and only the crop result sets
	 * picture. For the album, the picked item's Uri replaces imageUri before cropping.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("DEBUG", getClass().getName() + ".onActivityResult requestCode = " + requestCode);
		Log.d("DEBUG", getClass().getName() + ".onActivityResult resultCode = " + resultCode);

		if (requestCode == Const.REQUEST_PICK_FROM_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				cropImage();
			}
		} else if (requestCode == Const.REQUEST_PICK_FROM_ALBUM) {
			if (resultCode == Activity.RESULT_OK) {
				imageUri = data.getData();
				Log.d("DEBUG", "imageUri = " + imageUri);
				cropImage();
			}
		} else if (requestCode == Const.REQUEST_PICK_FROM_CROP) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();

				if (extras != null) {
					try {
						Bitmap bitmap = (Bitmap) extras.getParcelable("data");
						picture = bitmapToByteArray(bitmap);
						Log.d("DEBUG", "picture.length = " + picture.length);
						// The preview is decoded from the stored bytes, so it shows exactly the
						// image that will be sent.
						Bitmap b = byteArrayToBitmap(picture);
						iv_picture.setImageBitmap(b);
					} catch (Exception e) {
						Log.e("DEBUG", Log.getStackTraceString(e));
					}
				}
			}
		}
	}

	@Override
	public void finish() {
		overridePendingTransition(R.anim.zoom_enter, R.anim.slide_out_right);
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (edit == true)
					finish();
				else {
					Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_EXIT);
					dialogHandler.sendMessage(msg);
				}
			}

			returnValue = true;

			break;
		default:
			returnValue = super.onKeyDown(keyCode, event);
			break;
		}

		return returnValue;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Runs after the state is saved, so that dialogs shown later from handler messages are not
		// rejected by the fragment manager as a state-loss commit.
		invokeFragmentManagerNoteStateNotSaved();
	}

	/**
	 * Walks up the class chain to the class simply named Activity, reads its private mFragments
	 * field, and calls noteStateNotSaved on that object. Any reflection failure is only logged,
	 * and devices before Honeycomb skip the call.
	 */
	private void invokeFragmentManagerNoteStateNotSaved() { // For post-Honeycomb devices
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return;

		try {
			Class cls = getClass();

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
