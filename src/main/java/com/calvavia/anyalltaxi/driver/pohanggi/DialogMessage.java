/*
 * Control runs from the views wired up in onCreateView to sendMessage, the only place text leaves
 * the dialog. The listener gets no arguments, so anything reacting to onOk must read the text from
 * the shared CalvaviaDriver instance.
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
import android.widget.EditText;
import android.widget.Toast;

/**
 * Cancelable dialog for a free-text message. The three preset buttons fill the field from string
 * resources, and OK stores the text on CalvaviaDriver before notifying the listener.
 */
public class DialogMessage extends DialogFragment {

    /**
     * Notified only after a non-empty message is accepted; may be null, and the message is still
     * stored then.
     */
    private DialogEventListener dialogListener;
    private Button bt_ok;
    private Button bt_message_1, bt_message_2, bt_message_3;
    private EditText et_message;

    /**
     * Used on recreation by the system; the listener stays null, so OK then only stores the text
     * and dismisses.
     */
    public DialogMessage() {
    }

    @SuppressLint("ValidFragment")
    public DialogMessage(DialogEventListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    /* Life Cycle */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Unlike the other dialogs here, back or an outside touch may dismiss it, with no
        // callback.
        setCancelable(true);

        View view = inflater.inflate(R.layout.dialog_message, container, false);

        view.findViewById(R.id.bt_message_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        bt_ok = (Button) view.findViewById(R.id.bt_message_ok);
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        bt_message_1 = (Button) view.findViewById(R.id.bt_message_1);
        bt_message_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces any typed text rather than appending. et_message is assigned further
                // down, but clicks only arrive after the view is shown, so it is set by then.
                et_message.setText(getActivity().getApplicationContext().getString(R.string.message_1));
                // Moves the cursor to the end so further typing extends the preset text.
                et_message.setSelection(et_message.length());
            }
        });

        bt_message_2 = (Button) view.findViewById(R.id.bt_message_2);
        bt_message_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_message.setText(getActivity().getApplicationContext().getString(R.string.message_2));
                et_message.setSelection(et_message.length());
            }
        });

        bt_message_3 = (Button) view.findViewById(R.id.bt_message_3);
        bt_message_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_message.setText(getActivity().getApplicationContext().getString(R.string.message_3));
                et_message.setSelection(et_message.length());
            }
        });

        et_message = (EditText) view.findViewById(R.id.et_message);
        et_message.setHint(getString(R.string.hint_message));

        return view;
    }

    /************************************************************
     *
     * method
     *
     ************************************************************/
    private void sendMessage() {
        String message = et_message.getText().toString();
        // Only an empty field is rejected; a single space has length 1 and passes.
        if (message.length() < 1) {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.message_error, Toast.LENGTH_SHORT).show();
            // Focus goes back to the field so the user can type straight away.
            et_message.requestFocus();
            return;
        }

        // The message is stored before dismiss and onOk, so the listener can read it from
        // CalvaviaDriver.
        CalvaviaDriver.getInstance().setMessage(message);

        // dismiss comes before onOk, so the dialog is already closing when the listener runs.
        dismiss();
        if (dialogListener != null) {
            dialogListener.onOk();
        }
    }
}
