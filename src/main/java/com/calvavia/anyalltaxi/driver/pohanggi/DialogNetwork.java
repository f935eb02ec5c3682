/*
 * Non-cancelable dialog with a close button that only dismisses and an OK button whose behaviour
 * comes entirely from the listener given to the constructor. With the empty constructor, or a null
 * listener, OK has no handler, and close is the only way out.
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

public class DialogNetwork extends DialogFragment {

    /**
     * The dialog never dismisses itself on OK, so this listener must do so if the dialog should go
     * away.
     */
    private View.OnClickListener cl_ok;
    private Button bt_ok;

    public DialogNetwork() {
    }

    @SuppressLint("ValidFragment")
    public DialogNetwork(View.OnClickListener cl_ok) {
        this.cl_ok = cl_ok;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and outside touches are ignored; only the buttons act.
        setCancelable(false);

        View view = inflater.inflate(R.layout.dialog_network, container, false);

        view.findViewById(R.id.bt_network_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        bt_ok = (Button) view.findViewById(R.id.bt_network_ok);
        if (cl_ok != null) {
            bt_ok.setOnClickListener(cl_ok);
        }

        return view;
    }
}
