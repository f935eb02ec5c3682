/*
 * OK and the keyboard's done action both go through checkPhoneNumber, which persists a changed
 * number to a file and then to CalvaviaDriver before notifying the listener. An unchanged number
 * only dismisses without onOk, so the listener fires only on a real change.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obmevik.util.FileManager;

import java.io.IOException;

/**
 * Phone number entry, prefilled from CalvaviaDriver. gbCancelable decides whether close just
 * dismisses or ends the activity with result 99.
 */
public class DialogPhoneNumber extends DialogFragment {

    private DialogEventListener dialogListener;
    /**
     * When false, the only way to leave without a valid number is to end the whole activity.
     */
    private boolean gbCancelable;
    private Button bt_ok;
    private EditText et_phone_number;

    /**
     * Recreation constructor: gbCancelable stays false, so close ends the activity and the
     * listener is null.
     */
    public DialogPhoneNumber() {
    }

    @SuppressLint("ValidFragment")
    public DialogPhoneNumber(DialogEventListener dialogListener, boolean gbCancelable) {
        this.dialogListener = dialogListener;
        this.gbCancelable = gbCancelable;
    }

    /* Life Cycle */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Always non-cancelable, whatever gbCancelable says; the flag only changes what close
        // does.
        setCancelable(false);

        View view = inflater.inflate(R.layout.dialog_phone_number, container, false);

        view.findViewById(R.id.bt_phone_number_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gbCancelable) {
                    dismiss();
                } else {
                    Intent intent = getActivity().getIntent();
                    getActivity().setResult(Const.RESULT_CODE_FINISH, intent);
                    getActivity().finish();
                }
            }
        });

        bt_ok = (Button) view.findViewById(R.id.bt_phone_number_ok);
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPhoneNumber();
            }
        });

        et_phone_number = (EditText) view.findViewById(R.id.et_phone_number);
        et_phone_number.setText(CalvaviaDriver.getInstance().getPhoneNumber());
        et_phone_number.requestFocus();
        et_phone_number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action triggers the check; returning false leaves the event
                // unconsumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkPhoneNumber();
                }
                return false;
            }
        });

        return view;
    }

    /************************************************************
     *
     * method
     *
     ************************************************************/
    private void checkPhoneNumber() {
        // A number needs at least 11 characters and must start with "01": "0101234567" (10
        // characters) fails, "01012345678" passes. Neither digits nor a maximum length are
        // checked.
        if (et_phone_number.getText().toString().length() < 11 ||
                !et_phone_number.getText().toString().startsWith("01")) {
            // The field keeps its text so the user can correct it.
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.phone_number_error, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            String phone_number = et_phone_number.getText().toString();
            // Exact string equality with the stored value; an equal number skips the file write
            // and the listener.
            if (phone_number.equals(CalvaviaDriver.getInstance().getPhoneNumber())) {
                dismiss();
            } else {
                // The file is written before the in-memory value changes. If writeObject throws
                // IOException, setPhoneNumber, dismiss and onOk are all skipped, and the dialog
                // stays open with the old number still in CalvaviaDriver.
                FileManager.writeObject(getActivity().getApplicationContext(), Const.FILE_NAME_PHONE_NUMBER, phone_number);
                CalvaviaDriver.getInstance().setPhoneNumber(phone_number);
                dismiss();
                if (dialogListener != null) {
                    dialogListener.onOk();
                }
            }
        } catch (IOException e) {
            // The failure is only logged; the user sees no message.
            Log.e("DEBUG", Log.getStackTraceString(e));
        }
    }
}
