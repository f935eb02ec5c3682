/*
 * Shows a non-cancelable call prompt with a title, content text, a countdown number and a frame
 * animation, and wires caller-supplied listeners to its reject and accept buttons. The constructor
 * stores the text and listeners, and onCreateView copies them into the views and starts the
 * animation. setCountdown updates the shown number afterwards, and onDestroyView stops the
 * animation.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogCall extends DialogFragment {
	private CharSequence title, content;
	private int countdown;
	private TextView tv_title, tv_content, tv_countdown;
	private ImageView iv_countdown;
	private View.OnClickListener cl_reject, cl_accept;
	private Button bt_reject, bt_accept;
	private AnimationDrawable ani;
	
	public DialogCall() {}
	
	/**
	 * The left listener goes to reject and the right one to accept. When the framework recreates
	 * the fragment through the empty constructor, both listeners stay null and the buttons get no
	 * handler.
	 */
	public DialogCall(View.OnClickListener clickListenerLeft, View.OnClickListener clickListenerRight, CharSequence title, CharSequence content, int countdown) {
		this.cl_reject = clickListenerLeft;
		this.cl_accept = clickListenerRight;
		this.title = title;
		this.content = content;
		this.countdown = countdown;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Window features must be requested before the dialog's content is set, so this runs
		// before any inflation.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Back presses and outside touches no longer dismiss the dialog, so closing is left to the
		// button listeners.
		setCancelable(false);
		
		View view = inflater.inflate(R.layout.dialog_call, container, false);
		
		bt_reject = (Button)view.findViewById(R.id.bt_call_reject); 
		if(cl_reject != null) bt_reject.setOnClickListener(cl_reject);
		
		bt_accept = (Button)view.findViewById(R.id.bt_call_accept); 
		if(cl_accept != null) bt_accept.setOnClickListener(cl_accept);
		
		tv_title = (TextView)view.findViewById(R.id.tv_call_title);
		tv_title.setText(title);
		tv_content = (TextView)view.findViewById(R.id.tv_call_content);
		tv_content.setText(content);
		tv_countdown = (TextView)view.findViewById(R.id.tv_call_countdown);
		// Concatenating with an empty string turns the int into text. Passing the int directly
		// would pick setText(int), which treats it as a string resource id.
		tv_countdown.setText("" + countdown);
		
		iv_countdown = (ImageView)view.findViewById(R.id.iv_call_countdown);
		// The cast requires the layout to give iv_call_countdown an AnimationDrawable; any other
		// drawable throws ClassCastException here.
		ani = (AnimationDrawable) iv_countdown.getDrawable();
		ani.start();

		return view;
	}
	
	@Override
	public void onDestroyView() {
		// The null check covers a view torn down before the animation was assigned.
		if (ani != null) {
			ani.stop();
		}
		super.onDestroyView();
	}
	
	/**
	 * Call this only after onCreateView has assigned tv_countdown; an earlier call throws
	 * NullPointerException.
	 */
	public void setCountdown(int countdown){
		this.tv_countdown.setText("" + countdown);
	}
	/**
	 * This changes only the stored fields. The text views read them in onCreateView, so a call
	 * made after the view exists shows up only when the view is created again.
	 */
	public void setCall(CharSequence title, CharSequence content){
		this.title = title;
		this.content = content;
	}
}
