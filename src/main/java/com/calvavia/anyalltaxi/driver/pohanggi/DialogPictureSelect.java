/*
 * Non-cancelable chooser with camera and album buttons, each wired to a listener the caller
 * passes, plus a close button that only dismisses. It adds no behaviour of its own to either
 * choice: it neither dismisses nor records which one was picked, so the caller's listeners handle
 * what follows.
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

public class DialogPictureSelect extends DialogFragment {

    /**
     * Either listener may be null; its button then has no click handler.
     */
    private View.OnClickListener cl_camera;
    private View.OnClickListener cl_album;
    private Button bt_camera, bt_album;

    /**
     * Recreation constructor: both listeners are null, so only close does anything.
     */
    public DialogPictureSelect() {
    }

    @SuppressLint("ValidFragment")
    public DialogPictureSelect(View.OnClickListener cl_camera, View.OnClickListener cl_album) {
        this.cl_camera = cl_camera;
        this.cl_album = cl_album;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and outside touches are ignored, so the dialog leaves only through close or the
        // caller's listeners.
        setCancelable(false);

        View view = inflater.inflate(R.layout.dialog_picture_select, container, false);

        view.findViewById(R.id.bt_picture_select_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        bt_camera = (Button) view.findViewById(R.id.bt_picture_select_camera);
        if (cl_camera != null) {
            bt_camera.setOnClickListener(cl_camera);
        }

        bt_album = (Button) view.findViewById(R.id.bt_picture_select_album);
        if (cl_album != null) {
            bt_album.setOnClickListener(cl_album);
        }

        return view;
    }
}
