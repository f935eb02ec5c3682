/*
 * Non-cancelable, untitled dialog with a transparent window background and two buttons. Close ends
 * the hosting activity, returning its own launch intent with Const.RESULT_CODE_FINISH, while the
 * exit button runs whatever listener the caller passed in; with the no-argument constructor that
 * button has no handler.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.annotation.SuppressLint;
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

public class DialogLoginRequiredInput extends DialogFragment {

    /**
     * Click handler for the exit button; null when the fragment is built with the empty
     * constructor.
     */
    private View.OnClickListener cl_exit;
    private Button bt_ok;

    /**
     * Constructor used when the system recreates the fragment; it leaves cl_exit null, so only
     * close works.
     */
    public DialogLoginRequiredInput() {
    }

    @SuppressLint("ValidFragment")
    public DialogLoginRequiredInput(View.OnClickListener cl_exit) {
        this.cl_exit = cl_exit;
    }

    /* Life Cycle */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before content is added, so it comes first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and outside touches cannot close it, so only the two buttons act.
        setCancelable(false);

        View view = inflater.inflate(R.layout.dialog_login_required_input, container, false);

        view.findViewById(R.id.bt_login_required_input_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getActivity().getIntent();
                getActivity().setResult(Const.RESULT_CODE_FINISH, intent);
                getActivity().finish();
            }
        });

        bt_ok = (Button) view.findViewById(R.id.bt_login_required_input_exit);
        if (cl_exit != null) {
            bt_ok.setOnClickListener(cl_exit);
        }

        return view;
    }
}
