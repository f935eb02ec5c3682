/*
 * Shows a non-cancelable dialog with a four-line text built from the brand string resource and
 * values from the driver singleton. Its close button dismisses it and its OK button runs a caller
 * listener. The values are read once, when the view is built, so later changes to the singleton
 * show only when the view is built again.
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
import android.widget.TextView;

/**
 * Shows the current driver's car number, id and phone number from the CalvaviaDriver singleton.
 */
public class DialogDriverInfo extends DialogFragment {
	private View.OnClickListener cl_ok;
	private Button bt_ok;
	private TextView tv_content;
	
	public DialogDriverInfo() {
		
	}
	
	public DialogDriverInfo(View.OnClickListener clickListener) {
		this.cl_ok = clickListener;
	}
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
		
		// Unlike most of these dialogs, this uses the two-argument inflate. That call attaches the
		// layout to container when container is non-null, and then returns container rather than
		// the layout root.
		View view = inflater.inflate(R.layout.dialog_driver_info, container);
		
		view.findViewById(R.id.bt_driver_info_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		bt_ok = (Button)view.findViewById(R.id.bt_driver_info_ok);
		// With no listener, as after the empty constructor, OK does nothing and only close leaves
		// the dialog.
		if(cl_ok != null) bt_ok.setOnClickListener(cl_ok);
		
		tv_content = (TextView)view.findViewById(R.id.tv_driver_info_content);
		CalvaviaDriver driver = CalvaviaDriver.getInstance();
		// Lines are joined with \n, and the last line has no trailing newline. A null value from
		// the singleton appears as the text "null".
		String content = "소속 : " + getString(R.string.brand) + "\n" + 
					"차량 : " + driver.getCarNumber() + "\n" + 
					"회원 : " + driver.getId() + "\n" + 
					"전화 : " + driver.getPhoneNumber();
		tv_content.setText(content);

		return view;
	}
}
