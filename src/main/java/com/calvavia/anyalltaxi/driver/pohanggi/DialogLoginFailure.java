/*
 * Shows a non-cancelable dialog with three ways out. The close button finishes the host activity
 * with RESULT_CODE_FINISH (99) and passes the activity's own intent back. The phone-number and
 * exit buttons run two caller-supplied listeners. The constructor's left listener goes to the
 * phone-number button and the right one to the exit button.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

public class DialogLoginFailure extends DialogFragment {
	private View.OnClickListener cl_phone_number;
	private View.OnClickListener cl_exit;
	private Button bt_phone_number;
	private Button bt_exit;
	
	public DialogLoginFailure() {
		
	}
	
	public DialogLoginFailure(View.OnClickListener clickListenerLeft, View.OnClickListener clickListenerRight) {
		this.cl_phone_number = clickListenerLeft;
		this.cl_exit = clickListenerRight;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
		
		View view = inflater.inflate(R.layout.dialog_login_failure, container, false);
		
		view.findViewById(R.id.bt_login_failure_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getActivity().getIntent();
				// setResult must precede finish, because a result set after finishing is not
				// delivered.
				getActivity().setResult(Const.RESULT_CODE_FINISH, intent);
				getActivity().finish();
			}
		});
		
		bt_phone_number = (Button)view.findViewById(R.id.bt_login_failure_phone_number);
		// Either listener may be null, for example after recreation through the empty constructor,
		// which leaves that button without a handler.
		if(cl_phone_number != null) bt_phone_number.setOnClickListener(cl_phone_number);
		
		bt_exit = (Button)view.findViewById(R.id.bt_login_failure_exit);
		// The exit button does not finish the activity by itself; any ending is left to the
		// listener.
		if(cl_exit != null) bt_exit.setOnClickListener(cl_exit);

		return view;
	}
}
