/*
 * Shows a non-cancelable dialog whose close button finishes the host activity and whose OK button
 * runs a caller-supplied listener.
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

public class DialogGps extends DialogFragment {
	private View.OnClickListener cl_ok;
	private Button bt_ok;
	
	public DialogGps() {
		
	}

	public DialogGps(View.OnClickListener clickListener) {
		this.cl_ok = clickListener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
		
		// The two-argument inflate attaches to container when it is non-null and then returns
		// container rather than the layout root.
		View view = inflater.inflate(R.layout.dialog_gps, container);
		
		view.findViewById(R.id.bt_gps_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No setResult happens here, so the caller gets whatever result the activity
				// already set, which is RESULT_CANCELED by default.
				getActivity().finish();
			}
		});
		
		bt_ok = (Button)view.findViewById(R.id.bt_gps_ok);
		// The listener is null after the empty constructor, and then OK does nothing.
		if(cl_ok != null) bt_ok.setOnClickListener(cl_ok);

		return view;
	}
}
