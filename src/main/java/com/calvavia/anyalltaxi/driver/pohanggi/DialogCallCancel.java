/*
 * Shows a non-cancelable dialog with a close button that dismisses it and an OK button that runs
 * the caller's listener. OK does not dismiss by itself, so the dialog stays open after OK unless
 * that listener dismisses it.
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

public class DialogCallCancel extends DialogFragment {
	private View.OnClickListener cl_ok;
	private Button bt_ok;
	
	public DialogCallCancel() {
		
	}
	
	public DialogCallCancel(View.OnClickListener clickListener) {
		this.cl_ok = clickListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
		
		View view = inflater.inflate(R.layout.dialog_call_cancel, container, false);
		
		view.findViewById(R.id.bt_call_cancel_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		bt_ok = (Button)view.findViewById(R.id.bt_call_cancel_ok);
		// The listener is null when the dialog is built through the empty constructor, and then OK
		// does nothing.
		if(cl_ok != null) bt_ok.setOnClickListener(cl_ok);

		return view;
	}
}
