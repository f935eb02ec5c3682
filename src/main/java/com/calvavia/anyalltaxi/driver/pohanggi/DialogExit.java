/*
 * Shows a non-cancelable yes/no dialog. Close and no only dismiss it, and yes runs the caller's
 * listener. That listener must dismiss the dialog or finish the activity itself if it should close
 * anything.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

public class DialogExit extends DialogFragment {
	private View.OnClickListener cl_ok;
	private Button bt_ok;
	
	public DialogExit() {
		
	}
	
	public DialogExit(View.OnClickListener clickListener) {
		this.cl_ok = clickListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
		
		View view = inflater.inflate(R.layout.dialog_exit, container, false);
		
		view.findViewById(R.id.bt_exit_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		bt_ok = (Button)view.findViewById(R.id.bt_exit_yes);
		// A null listener, as after the empty constructor, makes yes do nothing.
		if(cl_ok != null) bt_ok.setOnClickListener(cl_ok);
		
		// Does the same as the close button above.
		view.findViewById(R.id.bt_exit_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}
}
