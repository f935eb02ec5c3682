/*
 * Shows a non-cancelable dialog whose OK button runs a caller-supplied listener and whose close
 * button ends the host activity instead of dismissing. Closing sets RESULT_CODE_FINISH (99) as the
 * activity result, with the activity's own launching intent as data. An activity that started the
 * host for a result therefore receives 99 in onActivityResult.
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

public class DialogConnectionFailure extends DialogFragment {
	private View.OnClickListener cl_ok;
	private Button bt_ok;
	
	public DialogConnectionFailure() {
		
	}
	
	public DialogConnectionFailure(View.OnClickListener clickListener) {
		this.cl_ok = clickListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
		
		View view = inflater.inflate(R.layout.dialog_connection_failure, container, false);
		
		view.findViewById(R.id.bt_connection_failure_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getActivity().getIntent();
				// setResult must come before finish, because a result set after finishing is not
				// delivered.
				getActivity().setResult(Const.RESULT_CODE_FINISH, intent);
				getActivity().finish();
			}
		});
		
		bt_ok = (Button)view.findViewById(R.id.bt_connection_failure_ok);
		// A null listener, as after the empty constructor, leaves OK without any action.
		if(cl_ok != null) bt_ok.setOnClickListener(cl_ok);

		return view;
	}
}
