/*
 * Shows a non-cancelable dialog holding only a frame animation, which starts when the view is
 * built and stops when it is torn down. It has no buttons, so it closes only through a dismiss
 * call.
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
import android.widget.ImageView;

public class DialogCallAccept extends DialogFragment {
	private ImageView iv_loading;
	private AnimationDrawable ani;
	
	public DialogCallAccept() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// With no buttons and cancel disabled, the back key cannot close it either.
		setCancelable(false);
		
		View view = inflater.inflate(R.layout.dialog_call_accept, container, false);
		
		iv_loading = (ImageView)view.findViewById(R.id.iv_call_accept_loading);
		// Requires an AnimationDrawable on iv_call_accept_loading; otherwise the cast fails.
		ani = (AnimationDrawable) iv_loading.getDrawable();
		ani.start();

		return view;
	}
	
	@Override
	public void onDestroyView() {
		if (ani != null) {
			ani.stop();
		}
		super.onDestroyView();
	}
}
