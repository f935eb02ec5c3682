/*
 * Shows a yes/no confirmation dialog. Close and no both just dismiss it, while yes runs the
 * caller-supplied listener and leaves dismissing to that listener. Cancel is disabled, so these
 * three buttons are the only way out.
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

public class DialogCallCancelConfirm extends DialogFragment {
	private View.OnClickListener cl_ok;
	private Button bt_ok;
	
	public DialogCallCancelConfirm() {
		
	}
	
	public DialogCallCancelConfirm(View.OnClickListener clickListener) {
		this.cl_ok = clickListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
		
		View view = inflater.inflate(R.layout.dialog_call_cancel_confirm, container, false);
		
		view.findViewById(R.id.bt_call_cancel_confirm_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		bt_ok = (Button)view.findViewById(R.id.bt_call_cancel_confirm_yes);
		// With no listener, as after the empty constructor, yes does nothing and only close or no
		// leave the dialog.
		if(cl_ok != null) bt_ok.setOnClickListener(cl_ok);
		
		// Does the same as the close button above.
		view.findViewById(R.id.bt_call_cancel_confirm_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}
}
