/*
 * Shows a non-cancelable dialog with two ways out. The close button finishes the host activity
 * with RESULT_CODE_FINISH (99) and the launching intent, and the exit button runs a
 * caller-supplied listener.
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

public class DialogLoginFailure2 extends DialogFragment {
	private View.OnClickListener cl_exit;
	private Button bt_exit;
	
	public DialogLoginFailure2() {
		
	}

	public DialogLoginFailure2(View.OnClickListener clickListener) {
		this.cl_exit = clickListener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
		
		View view = inflater.inflate(R.layout.dialog_login_failure2, container, false);
		
		view.findViewById(R.id.bt_login_failure2_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getActivity().getIntent();
				// The result is set before finish, because a result set afterward would not reach
				// the caller.
				getActivity().setResult(Const.RESULT_CODE_FINISH, intent);
				getActivity().finish();
			}
		});
		
		bt_exit = (Button)view.findViewById(R.id.bt_login_failure2_exit);
		// The exit button does not finish the activity itself; that is left to the listener, and
		// with no listener set it does nothing.
		if(cl_exit != null) bt_exit.setOnClickListener(cl_exit);
		
		return view;
	}
}
