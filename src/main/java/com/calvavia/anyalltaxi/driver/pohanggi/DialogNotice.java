/*
 * Shows one message in a non-cancelable dialog whose single button runs the caller's listener. The
 * text comes from the constructor or setMessage and is copied into the TextView only in
 * onCreateView, so a later setMessage does not change what is on screen until the view is created
 * again.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.annotation.SuppressLint;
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

public class DialogNotice extends DialogFragment {

    private View.OnClickListener cl_ok;
    private Button bt_ok;
    private TextView tv_message;

    public DialogNotice() {
    }

    @SuppressLint("ValidFragment")
    public DialogNotice(View.OnClickListener cl_ok, String message) {
        this.cl_ok = cl_ok;
        this.message = message;
    }

    private String message;

    /**
     * Must run before onCreateView to take effect; with the empty constructor it is the only way
     * to set message, which otherwise stays null.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /* Life Cycle */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);

        View view = inflater.inflate(R.layout.dialog_notice, container, false);

        // No dismiss here either: the button does only what cl_ok does.
        bt_ok = (Button) view.findViewById(R.id.bt_notice_ok);
        if (cl_ok != null) {
            bt_ok.setOnClickListener(cl_ok);
        }

        tv_message = (TextView) view.findViewById(R.id.tv_notice_message);
        tv_message.setText(message);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Adds nothing beyond the superclass call.
        super.onDestroyView();
    }
}
