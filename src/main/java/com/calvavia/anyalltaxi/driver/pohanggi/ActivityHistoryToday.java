/*
 * Shows the driver's call history for today in a list. On creation it binds to MessengerService;
 * once connected it registers messengerCallback and sends a today-stats request. Replies reach
 * IncomingHandler, which passes data buffers to onMessageReceived, where each 12-field record
 * becomes a CalvaviaCallHistory row. Every incoming message is dropped while the activity is
 * paused. A connection-failure message opens a dialog whose OK button ends the activity with a
 * finish result code.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import org.jboss.netty.buffer.ChannelBuffer;

public class ActivityHistoryToday extends FragmentActivity {
	boolean gbServiceConnected;
	boolean gbServiceBind;
	/**
	 * Set in onPause and cleared in onResume; while true the handler discards every message, so a
	 * reply arriving during a pause is lost and is not requested again.
	 */
	private boolean gbOnPause = false;
	
	private TextView tv_date;
	private ListView listView;
	
	/**
	 * Shared by reference with the adapter, so rows added here appear after notifyDataSetChanged.
	 * The call button listener also indexes into it.
	 */
	private ArrayList<CalvaviaCallHistory> list_call;
	private HistoryTodayAdapter listAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation is fixed before super.onCreate so the activity starts in portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		
		// 화면이 자동으로 꺼지지 않도록 설정
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_history_today);
		
		tv_date = (TextView)findViewById(R.id.tv_history_today_date);
		tv_date.setTextColor(Color.WHITE);
		tv_date.setText(getToday());
		
		listView = (ListView)findViewById(R.id.list_history_today);
		list_call = new ArrayList<CalvaviaCallHistory>();
		listAdapter = new HistoryTodayAdapter(getApplicationContext(), list_call, btClickListener);
        listView.setAdapter(listAdapter);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		
		// Binding only starts the exchange; the stats request goes out from onServiceConnected,
		// once messengerService exists.
		doBindService();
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
    	// Unbinding comes before super.onDestroy so the unregister message still goes out while
    	// the activity is alive.
    	doUnbindService();
    	listAdapter.recycle();
    	
    	super.onDestroy();
    }
	
	void doBindService() {
		// bindService's result is kept so doUnbindService unbinds only when the bind succeeded.
		gbServiceBind = bindService(new Intent(getApplicationContext(), MessengerService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	void doUnbindService() {
        if (gbServiceBind) {
            // Detach our existing connection.
            if (messengerService != null) {
                try {
                    // The unregister message carries the same replyTo messenger as the register
                    // message. A RemoteException is ignored and the unbind still happens.
                    Message msg = Message.obtain(null, MessengerService.MSG_C_UNREGISTER);
                    msg.replyTo = messengerCallback;
                    messengerService.send(msg);
                }
                catch (RemoteException e) {
                }
            }
            
            unbindService(mConnection);
            gbServiceBind = false;
        }
    }
	
	Messenger messengerService = null;
    /**
     * One final instance is used for both register and unregister.
     */
    final Messenger messengerCallback = new Messenger(new IncomingHandler(this));
    
    static class IncomingHandler extends Handler {
    	/**
    	 * A weak reference keeps queued messages from holding a destroyed activity in memory.
    	 */
    	private final WeakReference<ActivityHistoryToday> reference;
    	
    	public IncomingHandler(ActivityHistoryToday activity) {
    		reference = new WeakReference<ActivityHistoryToday>(activity);
    	}
    	
    	public void handleMessage(Message msg) {
    		if (reference != null) {
    			ActivityHistoryToday activity = reference.get();
    			// Messages for a collected or paused activity fall through without reaching even
    			// the default branch.
    			if (activity != null && !activity.gbOnPause) {
		    		switch (msg.what) {
		    			case MessengerService.MSG_C_SEND_DATA: {
		    				try {
		    					// A non-ChannelBuffer obj throws ClassCastException, which is
		    					// caught and logged.
		    					ChannelBuffer buffer = (ChannelBuffer)msg.obj;
		    					activity.onMessageReceived(buffer);
		    				}
		    				catch(Exception e) {
		    					Log.e("DEBUG", Log.getStackTraceString(e));
		    				}
		    				break;
		    			}
		    			case MessengerService.MSG_S_CONNECTION_FAILURE: {
		    				activity.showDialogConnectionFailure();
		    				break;
		    			}
		    			default: {
		    				super.handleMessage(msg);
		    				break;
		    			}
		    		}
    			}
    		}
    	}
    }
    
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Assigned before the register send and getStatToday, which both depend on it.
            messengerService = new Messenger(service);
            
            try {
                Message msg = Message.obtain(null, MessengerService.MSG_C_REGISTER);
                msg.replyTo = messengerCallback;
                messengerService.send(msg);
            }
            catch (RemoteException e) {
            }
            gbServiceConnected = true;
            
            getStatToday();
        }

        public void onServiceDisconnected(ComponentName className) {
        	gbServiceConnected = false;
            // With messengerService null, doUnbindService skips the unregister message but still
            // unbinds.
            messengerService = null;
        }
    };
    
    private DialogConnectionFailure dl_connection_failure;
	
	public void showDialogConnectionFailure() {
		// The dialog is created once and reused; the isAdded check keeps repeated failure messages
		// from showing it twice.
		if (dl_connection_failure == null) dl_connection_failure = new DialogConnectionFailure(cl_connection_failure_ok);
		if (!dl_connection_failure.isAdded()) dl_connection_failure.show(getSupportFragmentManager(), "connection_failure");
	}
	
	private View.OnClickListener cl_connection_failure_ok = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = getIntent();
			// Returns the launching intent with Const.RESULT_CODE_FINISH to the caller.
			setResult(Const.RESULT_CODE_FINISH, intent);
			
			overridePendingTransition(R.anim.zoom_enter, R.anim.slide_out_right);
			
			finish();
		}
	};
    
    public void onMessageReceived(ChannelBuffer buffer) {
    	try {
			ArrayList<String> list_data = Packet.parse(buffer);
	        // Field 0 is the reply code; codes other than S_DRIVER_STAT_TODAY are ignored.
	        short code = Short.parseShort(list_data.get(0));
	        switch (code) {
	        	case Const.S_DRIVER_STAT_TODAY: {
	        		try{
	        			// Field 3 counts the data fields that follow from index 4, twelve per
	        			// call. For example data_size 24 gives two calls at indexes 4–15 and
	        			// 16–27; a remainder that does not fill a record is dropped by the integer
	        			// division. A size of zero leaves the current rows untouched.
	        			int data_size = Integer.parseInt(list_data.get(3));
		                if (data_size > 0) {
		        			int call_size = data_size / 12;
		        			// A later reply, as after a reconnect, replaces the earlier rows.
		        			list_call.clear();
		                	for (int i = 0; i < call_size; i++) {
		                		CalvaviaCallHistory call = new CalvaviaCallHistory();
		                		call.si = list_data.get(i*12+4+0);
		                		call.gu = list_data.get(i*12+4+1);
		                		call.dong = list_data.get(i*12+4+2);
		                		call.detail = list_data.get(i*12+4+3);
		                		// A non-numeric field throws NumberFormatException, ending the
		                		// loop at that record.
		                		call.nx = Integer.parseInt(list_data.get(i*12+4+4));
		                		call.ny = Integer.parseInt(list_data.get(i*12+4+5));
		                		call.result = Integer.parseInt(list_data.get(i*12+4+6));
		                		call.regDate = Integer.parseInt(list_data.get(i*12+4+7));
		                		call.setDate = Integer.parseInt(list_data.get(i*12+4+8));
		                		call.runDate = Integer.parseInt(list_data.get(i*12+4+9));
		                		call.doneDate = Integer.parseInt(list_data.get(i*12+4+10));
		                		call.custPhoneNumber = list_data.get(i*12+4+11);
		                		// Fills time, address and place before the row is added.
		                		parseCall(call);
		                		list_call.add(call);
		                	}
		                	
		                	// The adapter is notified once after the whole batch.
		                	listAdapter.notifyDataSetChanged();
	        			}
	        		}
	        		catch(NumberFormatException e) {
	        			// The records read before the bad one are shown.
	        			listAdapter.notifyDataSetChanged();
	        			Log.e("DEBUG", Log.getStackTraceString(e));
	        		}
	        		
	        		break;
	        	}
	        }
    	}
    	catch(Exception e) {
    		Log.e("DEBUG", Log.getStackTraceString(e));
    	}
    }
    
    private void parseCall(CalvaviaCallHistory call) {
    	Calendar calendar = Calendar.getInstance();
		// regDate is in seconds; the cast to long comes before the multiplication, since a seconds
		// value like 1,700,000,000 times 1000 would overflow int.
		calendar.setTimeInMillis((long)call.regDate*1000);
		// Hour and minute are not zero-padded: 9:05 becomes "9시 5분".
		call.time = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + "시 " + String.valueOf(calendar.get(Calendar.MINUTE)) + "분";
		call.address = call.si + " " + call.gu + " " + call.dong + " " + call.detail;
    	// Text in the first parentheses of detail becomes the place, and the address keeps only
    	// the part before '('. With detail "12-3 (Station)", place is "Station" and the address
    	// ends in "12-3 ". Without a '(' before the first ')', the address keeps the whole detail
    	// and place is not set.
    	int pos1 = call.detail.indexOf('(');
		int pos2 = call.detail.indexOf(')');
		if (pos1 >= 0 && pos1 < pos2) {
			call.place = call.detail.substring(pos1 + 1, pos2);
			call.address = call.si + " " + call.gu + " " + call.dong + " " + call.detail.substring(0, pos1);
		}
		Log.d("DEBUG", call.time + " > " + call.place);
    }
    
    private void getStatToday() {
    	try {
    		// arg1 carries the client command code and obj the packet from Packet.makeData; this
    		// runs only from onServiceConnected, after messengerService is set.
    		Message msg = new Message();
        	msg.what = MessengerService.MSG_C_SEND_DATA;
        	msg.arg1 = Const.C_DRIVER_STAT_TODAY;
        	msg.obj = Packet.makeData();
        	messengerService.send(msg);
    	}
    	catch(RemoteException e) {
    		Log.e("DEBUG", Log.getStackTraceString(e));
    	}
    }
    
    private final View.OnClickListener btClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The view tag is read as the row index into list_call.
			int idx = (Integer)v.getTag();
			// Numbers shorter than eight characters are ignored; ACTION_CALL dials straight away
			// rather than opening the dialer.
			if (list_call.get(idx).custPhoneNumber.length() >= 8) {
				Intent intent_call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + list_call.get(idx).custPhoneNumber));
				startActivity(intent_call);
			}
		}
	};
	
	private String getToday() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added for display.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
		String day_name = getDayName(day_of_week);
		// Builds "<year>년 <month>월 <day>일 <weekday>요일" in local time.
		String ret = String.valueOf(year) + "년 " + String.valueOf(month) + "월 " + String.valueOf(day) + "일 " + day_name + "요일"; 
		return ret;
	}
	
	private String getDayName(int day_of_week) {
		// A value outside SUNDAY..SATURDAY leaves this empty.
		String ret = "";
		switch (day_of_week) {
			case Calendar.SUNDAY : {
				ret = "일";
				break;
			}
			case Calendar.MONDAY : {
				ret = "월";
				break;
			}
			case Calendar.TUESDAY : {
				ret = "화";
				break;
			}
			case Calendar.WEDNESDAY : {
				ret = "수";
				break;
			}
			case Calendar.THURSDAY : {
				ret = "목";
				break;
			}
			case Calendar.FRIDAY : {
				ret = "금";
				break;
			}
			case Calendar.SATURDAY : {
				ret = "토";
				break;
			}
		}
		return ret;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d("DEBUG", getClass().getName() + ".onActivityResult requestCode = " + requestCode);
        Log.d("DEBUG", getClass().getName() + ".onActivityResult resultCode = " + resultCode);
	}

	@Override
	public void finish() {
		// Every exit, including the back key and the failure dialog, goes through here and gets
		// the same transition.
		overridePendingTransition(R.anim.zoom_enter, R.anim.slide_out_right);
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK :
				// Only the key-down action finishes, and the back key is consumed either way since
				// ret stays true.
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					finish();
				}
				break;
				
			default :
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		
		return ret;
	}
}
